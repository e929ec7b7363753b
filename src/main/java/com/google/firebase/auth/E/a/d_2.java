/*
 * Continues b.b once x yields an A5. It writes the A5's Y0() value into the caller's j5, which
 * changes that object in place, and sends it through a_4.a with a g_2 wrapping this handler.
 */
package com.google.firebase.auth.E.a;

import com.google.android.gms.common.api.Status;

import g.b.a.c.e.g.A5;
import g.b.a.c.e.g.j5;

final class d_2 implements T0 {
    private final j5 a;
    final j0 b_4;
    final b c;

    d_2(b outer, j5 request, j0 callback) {
        this.c = outer;
        this.a = request;
        this.b_4 = callback;
    }

    @Override
    public final void b(Object result) {
        A5 response = (A5)result;
        this.a.b(response.Y0());
        this.c.a_4.a(null, this.a, new g_2(this));
    }

    @Override
    public final void e(String errorMessage) {
        // Error messages become a status passed to the callback's b.
        Status status = com.google.firebase.auth.internal.g_2.a(errorMessage);
        this.b_4.b(status);
    }
}
