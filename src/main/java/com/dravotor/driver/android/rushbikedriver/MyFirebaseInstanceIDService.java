/*
 * Runs when the Firebase registration token is refreshed, reading the new token from
 * FirebaseInstanceId. It stores the token under "fcmToken" in the private "login"
 * SharedPreferences, replacing any earlier value. The token is only saved on the device here, for
 * other code to read.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        sharedPref = getSharedPreferences("login",MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("fcmToken", token);
        // commit writes synchronously, so the token is already stored when onTokenRefresh returns.
        editor.commit();
    }
}
