package app.dispatch;

import e4.o_2;
import e4.x_2;

import j4.f_2;

public final class Resolver implements o_2 {
    @Override
    public x_2 a(f_2 request) {
        return request.b(request.e);
    }
}
