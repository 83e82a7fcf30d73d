/*
 * Stand-in for Firebase's instance-id service, part of the push service that can't be had here.
 * The push host calls onTokenRefresh() when it hands out a new token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
