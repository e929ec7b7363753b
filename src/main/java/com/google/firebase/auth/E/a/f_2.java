/*
 * Handles the reply for b.c. The k5 becomes an A5 with token type "Bearer", taking its expiry from
 * k_2.k of a(). The chain then continues through b.access$2900 with a null operation and a false
 * new-user flag.
 */
package com.google.firebase.auth.E.a;

import com.google.android.gms.common.api.Status;

import g.b.a.c.e.g.A5;
import g.b.a.c.e.g.k5;

final class f_2 implements T0 {
    private final j0 a;
    private final b b_4;

    f_2(b client, j0 callback) {
        this.b_4 = client;
        this.a = callback;
    }

    @Override
    public final void b(Object result) {
        k5 response = (k5) result;
        long expires = g.b.a.c.e.g.k_2.k(response.a());
        A5 accountInfoRequest = new A5(response.b(),
                response.a(), expires, "Bearer");
        b.access$2900(this.b_4, accountInfoRequest, null, false, this.a, this);
    }

    @Override
    public final void e(String errorMessage) {
        // Error messages become a status passed to the callback's b.
        Status status = com.google.firebase.auth.internal.g_2.a(errorMessage);
        this.a.b(status);
    }
}
