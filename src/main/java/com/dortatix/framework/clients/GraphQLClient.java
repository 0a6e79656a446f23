/*
 * Builds an Apollo GraphQL client on an OkHttp client. The OkHttp client has 5-second connect,
 * read and write timeouts, a logging interceptor, and an interceptor that adds a bearer
 * Authorization header carrying the given token to every request.
 */
package com.dortatix.framework.clients;

import com.apollographql.apollo.ApolloClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class GraphQLClient {
    /**
     * In milliseconds, and used for all three OkHttp timeouts.
     */
    private static final int TIME_OUT = 5000;

    private ApolloClient client;

    public GraphQLClient(String serverUrl, String token) {
        client = ApolloClient.builder()
                .serverUrl(serverUrl)
                .okHttpClient(getOkHttpClient(token))
                .build();
    }

    public ApolloClient getApolloClient() {
        return client;
    }

    private OkHttpClient getOkHttpClient(String authToken) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS);
        // Application interceptors run in the order they are added, so the logger sees each
        // request before the Authorization header is added.
        addLoggingInterceptor(builder);
        builder.addInterceptor(new RequestInterceptor(authToken));
        return builder.build();
    }

    private void addLoggingInterceptor(OkHttpClient.Builder builder) {
        builder.addInterceptor(new HttpLoggingInterceptor());
    }

    private class RequestInterceptor implements Interceptor {
        private String authToken = "";

        public RequestInterceptor(String token) {
            this.authToken = token;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // The token is concatenated as given, so a null token sends "Bearer null".
            builder.addHeader("Authorization", "Bearer " + authToken);
            return chain.proceed(builder.build());
        }
    }
}
