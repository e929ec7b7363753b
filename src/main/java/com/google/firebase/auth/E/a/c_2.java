/*
 * Handles the reply to the token request made for an x1. If both a() and b() of the j6 are
 * non-empty, they become an A5 and the chain continues through b.e, with this handler as its last
 * argument. Any other reply, and any error message, is reported to x1's b_4 as a status.
 */
package com.google.firebase.auth.E.a;

import android.text.TextUtils;

import com.google.android.gms.common.api.Status;

import g.b.a.c.e.g.A5;
import g.b.a.c.e.g.j6;

final class c_2 implements T0 {

    private final x1 a;

    c_2(x1 callback) {
        this.a = callback;
    }

    @Override
    public final void b(Object result) {
        j6 newToken = (j6) result;
        if (!TextUtils.isEmpty(newToken.a()) && !TextUtils.isEmpty(newToken.b())) {
            // The expiry is derived from a() by k_2.k, the same way f_2 derives it.
            long expires = g.b.a.c.e.g.k_2.k(newToken.a());
            A5 accountInfoRequest = new A5(newToken.b(),
                    newToken.a(), expires, "Bearer");
            this.a.c.e(accountInfoRequest, null,
                    null, false, null, this.a.b_4, this);
        } else {
            this.a.b_4.b(com.google.firebase.auth.internal.g_2.a("INTERNAL_SUCCESS_SIGN_OUT"));
        }
    }

    @Override
    public final void e(String message) {
        Status errorStatus = com.google.firebase.auth.internal.g_2.a(message);
        this.a.b_4.b(errorStatus);
    }
}
