/*
 * Runs one operation, whose label a() returns, as an N0 task. The constructor rejects an empty
 * email or password and packs both with tenantId into a B4. b() registers the client call that
 * sends it, and k() turns the outcome into an H that is passed to j.
 */
package com.google.firebase.auth.E.a;

import com.google.firebase.auth.internal.H;

import g.b.a.c.e.g.B4;

final class b0 extends N0<Object, com.google.firebase.auth.internal.A> {

    private final B4 r;

    public b0(String email, String password, String tenantId) {
        super(2);
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(email, "email cannot be null or empty");
        com.google.android.gms.common.internal.Preconditions.checkNotEmpty(password, "password cannot be null or empty");
        this.r = new B4(email, password, tenantId);
    }

    @Override
    public final com.google.android.gms.common.api.internal.q<i0, Object> b() {
        com.google.android.gms.common.api.internal.q.a builder = com.google.android.gms.common.api.internal.q.a();
        builder.b((com.google.android.gms.common.api.internal.m_2<i0, g.b.a.c.i.j_2>) (client, completion) -> {
            // A new P0 is created on every run, binding this task to that run's completion.
            this.g = new P0<>(this, completion);
            // With o set, only a() and V0() of the B4 are sent, through H. Otherwise the whole B4
            // goes through m0.
            if (o) {
                client.a().H(this.r.a(), this.r.V0(), this.b);
                return;
            }
            client.a().m0(this.r, this.b);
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
        return "signInWithEmailAndPassword";
    }
}
