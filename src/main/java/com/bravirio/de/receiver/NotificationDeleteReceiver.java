/*
 * Broadcast receiver whose onReceive returns without reading the context or intent, so delivered
 * broadcasts have no effect.
 */
package com.bravirio.de.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDeleteReceiver extends BroadcastReceiver {

    public NotificationDeleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }


}
