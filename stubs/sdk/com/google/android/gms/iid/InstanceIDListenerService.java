/*
 * Stand-in: a plain replacement for the Instance ID SDK service of the same name. The app only
 * subclasses it (with an empty body), so this is just a Service that does nothing and cannot be
 * bound; no token refresh ever happens here.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
