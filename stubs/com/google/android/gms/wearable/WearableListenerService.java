/*
 * Stand-in for the Wearable WearableListenerService. While it lives, from onCreate (as if the
 * system had bound it) to onDestroy, it gets each message sent to this node, on a background
 * thread as in the real system.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        DataLayer.INSTANCE.listenerServices.add(this);
    }

    @Override
    public void onDestroy() {
        DataLayer.INSTANCE.listenerServices.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
