/*
 * Mutable record for one pending entry. a and c are fixed at construction, b starts empty and
 * collects waiting j0 callbacks, and g, h and i start false.
 */
package com.google.firebase.auth.E.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

final class d1 {
    final long a;
    final boolean c;
    final List<j0> b;
    /**
     * Not set here, so it stays null until code outside this class assigns it.
     */
    ScheduledFuture<?> f;
    String d;
    String e;
    boolean g = false;
    boolean h = false;
    boolean i = false;

    public d1(long timeoutMillis, boolean resendAllowed) {
        this.a = timeoutMillis;
        this.c = resendAllowed;
        this.b = new ArrayList<>();
    }
}
