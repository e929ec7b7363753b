/*
 * Relays the outcome of one code request to every j0 stored in the d1 that X0's map c holds under
 * key c. A failure is logged and passed to each waiter, and then X0.j is called with the key. A
 * sent code passes its id to each waiter, records it on the d1, and picks one follow-up call on
 * X0.
 */
package com.google.firebase.auth.E.a;

import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

final class b1 extends j0 {

    private final X0 d;
    private final String c;

    public b1(X0 smsCallerManager, j0 delegate, String phoneKey) {
        super(delegate);
        this.d = smsCallerManager;
        this.c = phoneKey;
    }

    @Override
    public final void b(Status status) {
        X0.d.c("SMS verification code request failed: " + com.google.android.gms.common.api.CommonStatusCodes.getStatusCodeString(status.V0()) + " " + status.W0());
        d1 pendingSession = (d1) this.d.c.get(this.c);
        // With no entry under the key, nobody is notified and X0 is not called.
        if (pendingSession == null) {return;}
        List callbacks = pendingSession.b;
        Iterator iterator = callbacks.iterator();
        while(iterator.hasNext()) {
            j0 callback = (j0)iterator.next();
            callback.b(status);
        }
        this.d.j(this.c);
    }


    @Override
    public final void m(String verificationId) {
        X0.d.a("onCodeSent");
        d1 pendingSession = (d1) this.d.c.get(this.c);
        if (pendingSession == null) {return;}
        List callbacks = pendingSession.b;
        Iterator iterator = callbacks.iterator();

        while(iterator.hasNext()) {
            j0 callback = (j0)iterator.next();
            callback.m(verificationId);
        }
        pendingSession.g = true;
        pendingSession.d = verificationId;
        // a <= 0 always leads to X0.m. Otherwise, c false leads to X0.n. Otherwise X0.e runs only
        // when k_2.K(e) is false, and if it is true nothing more happens.
        if (pendingSession.a <= 0L) {
            this.d.m(this.c);
        } else if (!pendingSession.c) {
            this.d.n(this.c);
        } else if (!g.b.a.c.e.g.k_2.K(pendingSession.e)) {
            X0.e(this.d, this.c);
        }
    }

}
