/*
 * Handles the a_4.c reply for b.i. When o() is true, the callback's e receives an X4 built from
 * n(), m() and p(). Otherwise the reply goes to b.o, with this handler passed as the Q0 for any
 * follow-up.
 */
package com.google.firebase.auth.E.a;

import com.google.android.gms.common.api.Status;

import g.b.a.c.e.g.X4;
import g.b.a.c.e.g.c6;

final class e_2 implements T0 {

    private final j0 a;
    private final b b_4;

    e_2(b client, j0 callback) {
        this.b_4 = client;
        this.a = callback;
    }

    @Override
    public final void b(Object result) {
        c6 response = (c6) result;
        if (response.o()) {
            this.a.e(new X4(response.n(), response.m(),
                    response.p()));
        } else {
            b.o(this.b_4, response, this.a, this);
        }
    }

    @Override
    public final void e(String errorMessage) {
        // Error messages become a status passed to the callback's b.
        Status status = com.google.firebase.auth.internal.g_2.a(errorMessage);
        this.a.b(status);
    }
}
