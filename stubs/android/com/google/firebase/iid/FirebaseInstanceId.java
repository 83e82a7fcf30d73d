/*
 * Stand-in for Firebase's instance id, part of the push service that can't be had here. The token
 * is an id made once, on first request, and kept for the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here and not kept across runs, unlike the library's token.
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
