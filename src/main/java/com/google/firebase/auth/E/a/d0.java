/*
 * Runs one operation, whose label a() returns, as an N0 task. The constructor rejects a null
 * credential and wraps it in a D4. b() registers the client call, sending only V0() when o is set
 * and the whole D4 otherwise.
 */
package com.google.firebase.auth.E.a;

import com.google.firebase.auth.internal.H;

import g.b.a.c.e.g.D4;

final class d0 extends N0<Object, com.google.firebase.auth.internal.A> {

        private final D4 r;

        public d0(com.google.firebase.auth.d_2 credential) {
            super(2);
            com.google.android.gms.common.internal.Preconditions.checkNotNull(credential, "credential cannot be null");
            this.r = new D4(credential);
        }

        @Override
        public final com.google.android.gms.common.api.internal.q<i0, Object> b() {
            com.google.android.gms.common.api.internal.q.a builder = com.google.android.gms.common.api.internal.q.a();
            builder.b((com.google.android.gms.common.api.internal.m_2<i0, g.b.a.c.i.j_2>) (client, completion) -> {
                this.g = new P0<>(this, completion);
                if (o) {
                    client.a().w0(this.r.V0(), b);
                    return;
                }
                client.a().P(r, this.b);
            });
            return builder.a();
        }

        @Override
        public final void k() {
            // The same three steps as in b0 and f0: B.j on c and j gives an M, e.a applies it to
            // i, and an H wrapping it goes to j.
            com.google.firebase.auth.internal.M result = B.j(this.c, this.j);
            e.a(this.i, result);
            this.j((com.google.firebase.auth.internal.A) (new H(result)));
        }

        @Override
        public final String a() {
            return "sendSignInLinkToEmail";
        }
    }
