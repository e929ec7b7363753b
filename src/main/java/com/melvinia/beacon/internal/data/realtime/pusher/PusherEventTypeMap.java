/*
 * Builds a six-slot lookup table once, when the class loads, for switches on Pusher's
 * ConnectionState.
 */
package com.melvinia.beacon.internal.data.realtime.pusher;

// Maps the enum's ordinals to switch case indices.
public final class PusherEventTypeMap {
    public static final int[] $SwitchMap$com$pusher$client$connection$ConnectionState;

    static {
        com.pusher.client.connection.ConnectionState.values();
        $SwitchMap$com$pusher$client$connection$ConnectionState = new int[6];
        $SwitchMap$com$pusher$client$connection$ConnectionState[1] = 1;
        // Slot 1 gives case 1, slot 3 gives case 2, and the rest stay 0.
        $SwitchMap$com$pusher$client$connection$ConnectionState[3] = 2;
    }
}
