/*
 * Runs one operation, whose label a() returns, as an N0 task. The constructor requires a non-null
 * credential and packs it with tenantId into an F4. b() registers the client call, and k() turns
 * the outcome into an H that is passed to j.
 */
package com.google.firebase.auth.E.a;

import com.google.firebase.auth.internal.H;

import g.b.a.c.e.g.F4;

import java.util.Objects;

final class f0 extends N0<Object, com.google.firebase.auth.internal.A> {

    private final F4 r;

    public f0(com.google.firebase.auth.y credential, String tenantId) {
        super(2);
        Objects.requireNonNull(credential, "null reference");
        this.r = new F4(credential, tenantId);
    }

    @Override
    public final com.google.android.gms.common.api.internal.q<i0, Object> b() {
        com.google.android.gms.common.api.internal.q.a builder = com.google.android.gms.common.api.internal.q.a();
        builder.b((com.google.android.gms.common.api.internal.m_2<i0, g.b.a.c.i.j_2>) (client, completion) -> {
            this.g = new P0<>(this, completion);
            // With o set, only V0() of the F4 is sent, through x. Otherwise the whole F4 goes
            // through u0.
            if (o) {
                client.a().x(this.r.V0(), b);
                return;
            }
            client.a().u0(r, this.b);
        });
        return builder.a();
    }

    @Override
    public final void k() {
        com.google.firebase.auth.internal.M result = B.j(this.c, this.j);
        e.a(this.i, result);
        this.j((com.google.firebase.auth.internal.A) (new H(result)));
    }

    @Override
    public final String a() {
        return "signInWithPhoneNumber";
    }
}
