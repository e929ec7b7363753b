package com.melvinia.beacon.internal.data.realtime.pusher;

// Maps the enum's ordinals to switch case indices.
public final class PusherEventTypeMap {
    public static final int[] $SwitchMap$g$f$a$d$b;

    static {
        g.f.a.d.b.values();
        // Slots 1 and 3 map to cases 1 and 2; others stay 0.
        $SwitchMap$g$f$a$d$b = new int[6];
        $SwitchMap$g$f$a$d$b[1] = 1;
        $SwitchMap$g$f$a$d$b[3] = 2;
    }
}
