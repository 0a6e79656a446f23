/*
 * An OkHttp interceptor that passes each request to the rest of the chain unchanged and returns
 * whatever response comes back.
 */
package app.dispatch;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public final class Resolver implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
