/*
 * Stand-in for Firebase's FirebaseMessagingService: the service that receives push messages.
 * Nothing delivers them here except code (tests) calling onMessageReceived directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
