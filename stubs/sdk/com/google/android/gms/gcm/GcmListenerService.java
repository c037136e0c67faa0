/*
 * Stand-in: a plain replacement for the GCM SDK service of the same name, with only the member
 * this app overrides (onMessageReceived). There is no push channel here. Instead, a message is
 * delivered by starting the subclass with an Intent of this form (action and data are ignored):
 *
 *   new Intent(context, TheSubclass.class)
 *       .putExtra("from", "<sender id or /topics/...>")   // required; intents without it are ignored
 *       .putExtra("<key>", "<value>") ...                  // the message payload
 *
 * onStartCommand then calls onMessageReceived(from, data) synchronously on the calling (main)
 * thread, where data holds every extra except "from", and stops the service with stopSelf(startId).
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_FROM)) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
