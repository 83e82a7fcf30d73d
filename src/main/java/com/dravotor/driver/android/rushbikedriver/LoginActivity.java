/*
 * Checks the two fields and posts them, with the stored push token, to the login endpoint. On
 * success it saves the session in the "login" preferences and then replaces the task with the job
 * list; a failure only shows a toast.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Logs the driver in and stores the token and the driver's _id, then opens the job list.
 */
public class LoginActivity extends Activity {
    /**
     * Kept so the anonymous response handler can reach the activity, since inside the handler this
     * refers to the handler itself.
     */
    private Context that = this;
    private SharedPreferences sharedPref;
    private EditText usernameEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sharedPref = getSharedPreferences("login", MODE_PRIVATE);
        usernameEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
    }

    public void onLoginButtonClicked(View view) {
        // Only the username is trimmed; the password is sent as typed, so a password made only of
        // spaces passes the empty check.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        if (username.equals("") || password.equals("")) {
            App.showToast(this, "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน");
            return;
        }

        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        // The push token is added only when one has been stored.
        String fcmToken = sharedPref.getString("fcmToken", null);
        if (fcmToken != null) {
            params.put("fcmToken", fcmToken);
        }
        API.postWithoutToken("/driver/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // commit() finishes writing before the job list starts, so the list's first read
                // finds the token.
                sharedPref.edit()
                        .putString("token", response.optString("token"))
                        .putString("_id", response.optString("_id"))
                        .putBoolean("autoLogin", true)
                        .commit();
                Intent intent = new Intent(that, JobListActivity.class);
                // Clearing the task removes the login screen, so pressing back does not return to
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A null errorResponse means no JSON body came back and is treated as the server
                // being out of reach; any JSON error body is shown as wrong credentials.
                if (errorResponse == null) {
                    App.showToast(that, "ไม่สามารถติดต่อ Server ได้ขณะนี้");
                } else {
                    App.showToast(that, "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
                }
            }
        });
    }
}
