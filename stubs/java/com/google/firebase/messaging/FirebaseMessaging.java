/*
 * Stand-in for Firebase's FirebaseMessaging: there is no messaging server here, so this install's
 * token is a random UUID made once per process and kept. getToken() delivers it to each success
 * listener, posted to the main looper, and never fails.
 */
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>() {
            @Override
            public Task<String> addOnSuccessListener(final OnSuccessListener<? super String> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(TOKEN);
                    }
                });
                return this;
            }

            @Override
            public Task<String> addOnFailureListener(OnFailureListener listener) {
                // The token is made here and never fails.
                return this;
            }
        };
    }
}
