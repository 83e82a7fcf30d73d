/*
 * Wraps every backend request the app makes in static calls on one shared async-http client, each
 * URL built as BASE_URL plus a path. The plain get and post pass the caller's handler straight
 * through. The token calls build their own JSON handler, add the x-access-token header from auth,
 * and answer through a Handler.Callback. The profile and batch-update calls write what they
 * receive into the "login" preferences and the job database before calling back, so a caller can
 * chain them and read the stored values in its callback. Uploads send raw bytes and hand the
 * server's stored path back in the callback's Message.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's calls. Every call but the version check and the login sends the driver's token.
 */
public class API {
    private static final String TAG = "API";

    /**
     * The backend's address: the one setting for every call.
     */
    public static String BASE_URL = "http://localhost:3000";

    /**
     * The host that the pictures' stored paths are loaded from.
     */
    public static String MEDIA_URL = "http://media.example";

    /**
     * Every request below goes through this one client, so a setting changed on it changes every
     * call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void getWithoutToken(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(BASE_URL + path, params, handler);
    }

    public static void postWithoutToken(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(BASE_URL + path, params, handler);
    }

    /**
     * Posts with the given token, which the caller may have read before the token was removed.
     */
    public static void postWithToken(String token, String path, RequestParams params, final Handler.Callback callback) {
        // A null callback makes success a no-op. A failed post is only logged and the callback is
        // not called, so a caller never hears of a failure.
        client.post(null, BASE_URL + path, auth(token), params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (callback != null) {
                    callback.handleMessage(new Message());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "post failed: " + statusCode + " " + errorResponse);
            }
        });
    }

    /**
     * Stores the driver's profile in the "login" preferences, then calls the callback, also when
     * the profile can't be had.
     */
    public static void getUserProfileAndStore(Context context, final Handler.Callback callback) {
        final SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        // The token is read when the call is made; with none stored, an empty header value is
        // sent.
        client.get(context, BASE_URL + "/driver/profile", auth(sharedPref.getString("token", "")), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Missing fields fall back to the optX defaults: empty strings, false for the
                // three flags, and "fulltime" for driverClass, so a profile without driverClass is
                // stored as full-time.
                sharedPref.edit()
                        .putString("_id", response.optString("_id"))
                        .putString("driverClass", response.optString("driverClass", "fulltime"))
                        .putBoolean("isPhoto", response.optBoolean("isPhoto"))
                        .putBoolean("isSign", response.optBoolean("isSign"))
                        .putBoolean("isQuestion", response.optBoolean("isQuestion"))
                        .putString("driverImgPath", response.optString("driverImgPath"))
                        .putString("creditHistories", response.optString("creditHistories"))
                        .commit();
                // commit() finishes writing before the callback runs, so the caller can read the
                // new values at once; the tests rely on this by starting the batch update from
                // this callback.
                callback.handleMessage(new Message());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "profile failed: " + statusCode + " " + errorResponse);
                callback.handleMessage(new Message());
            }
        });
    }

    /**
     * Stores the driver's jobs changed since pref "timestamp" (all of them when there is none) and
     * keeps the server's time to ask from next, then calls the callback, also when the server
     * can't be reached.
     */
    public static void getBatchUpdate(final Context context, final Handler.Callback callback) {
        final SharedPreferences sharedPref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        // With no stored timestamp the parameter is left off, which asks for every job, as on the
        // first fetch after login.
        if (sharedPref.contains("timestamp")) {
            params.put("timestamp", sharedPref.getString("timestamp", ""));
        }
        client.get(context, BASE_URL + "/driver/jobs", auth(sharedPref.getString("token", "")), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MySQLiteHelper db = new MySQLiteHelper(context);
                // A missing "jobs" array makes the loop run zero times; the timestamp is still
                // saved and the callback still runs.
                JSONArray jobs = response.optJSONArray("jobs");
                for (int i = 0; jobs != null && i < jobs.length(); i++) {
                    JSONObject job = jobs.optJSONObject(i);
                    // Each job is stored by its _id together with its full JSON text, its status
                    // and its driver's acct, so getJobById can later return the whole job.
                    db.insertOrUpdateIfExist(job.optString("_id"), job.toString(), job.optString("status"),
                            job.optJSONObject("driver").optString("acct"));
                }
                // Only a success moves the timestamp on. After a failure the next call asks again
                // from the old time, so no change is skipped.
                sharedPref.edit().putString("timestamp", response.optString("timestamp")).commit();
                callback.handleMessage(new Message());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "batch update failed: " + statusCode + " " + errorResponse);
                callback.handleMessage(new Message());
            }
        });
    }

    public static void uploadProfileImage(Context context, byte[] image, Handler.Callback callback) {
        upload(context, "/driver/profileImage", image, callback);
    }

    public static void upload(Context context, byte[] file, String fileName, Handler.Callback callback) {
        // The name is percent-encoded into the query: "a b.png" becomes "a%20b.png", while
        // "packageImg.png" goes unchanged.
        upload(context, "/upload?fileName=" + Uri.encode(fileName), file, callback);
    }

    /**
     * Hands the stored file's path to the callback as Message data "remoteFilePath"; a failure
     * shows a toast and calls nothing.
     */
    private static void upload(final Context context, String path, byte[] file, final Handler.Callback callback) {
        // The token is read from preferences at each upload; an absent one becomes an empty header
        // value.
        String token = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("token", "");
        // The bytes go as the raw request body, always labelled image/png whatever they contain.
        client.post(context, BASE_URL + path, auth(token), new ByteArrayEntity(file), "image/png", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Bundle data = new Bundle();
                // optString gives an empty path when the response has no "path".
                data.putString("remoteFilePath", response.optString("path"));
                Message message = new Message();
                message.setData(data);
                callback.handleMessage(message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(TAG, "upload failed: " + statusCode + " " + errorResponse);
                App.showToast(context, "อัปโหลดไม่สำเร็จ กรุณาลองอีกครั้ง");
            }
        });
    }

    /**
     * Builds the single auth header that every token call carries; the two tokenless calls never
     * use it.
     */
    private static Header[] auth(String token) {
        return new Header[] { new BasicHeader("x-access-token", token) };
    }
}
