/*
 * Shows the splash screen, sets the stored driver status to "available", and on each resume checks
 * the driver version code reported by the server. If the server's code is higher than the
 * installed one, a dialog sends the user to the Play Store. Otherwise it opens JobListActivity
 * when a login token is saved, or LoginActivity when it is not, and clears the task. A failed
 * request or non-JSON reply shows a retry dialog that calls getCodeVersion again, as often as the
 * user retries.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends Activity {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Kept so the HTTP failure callback can pass this activity as the dialog context.
     */
    private Context that = this;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;
    /**
     * Ties the Play Services recovery dialog to its result in onActivityResult.
     */
    private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPreferences("login", MODE_PRIVATE);
                    // Only the presence of a "token" entry decides the next screen; its value is
                    // not checked.
                    String restoredText = prefs.getString("token", null);
                    Intent intent;

                    if (restoredText != null) {
                        intent = new Intent( SplashScreenActivity.this, JobListActivity.class);
                        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the next
                        // screen does not return to the splash.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SplashScreenActivity.this.startActivity(intent);
                    } else {
                        intent = new Intent( SplashScreenActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        SplashScreenActivity.this.startActivity(intent);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);

        sharedPref = getSharedPreferences("login",MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.putString("status", "available");
        // commit writes synchronously, so "available" is stored before the version check starts.
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Running the check in onResume repeats it whenever the activity returns to the front,
        // such as after coming back from the Play Store.
        getCodeVersion();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void getCodeVersion() {
        Log.d(TAG, "Start getCodeVersion()");
        API.getWithoutToken("/currentVersion/driver", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                JSONObject response = null;
                PackageInfo info = null;

                try {
                    Log.d(TAG, new String(responseBody, "UTF-8"));
                    response = new JSONObject(new String(responseBody, "UTF-8"));
                    info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

                    // Throws JSONException when "revenueSharingRate" is missing or not an object;
                    // the value is discarded. Because response is already set by then, the version
                    // check still goes ahead.
                    response.getJSONObject("revenueSharingRate");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A body that is not JSON is handled as a failed request, with the retry dialog.
                if (response == null) {
                    onFailure(i, headers, responseBody, null);
                    return;
                }

                // optInt gives 0 when "versionCode" is absent. Example: installed 12 and server 13
                // shows the update dialog; server 12, or no versionCode at all, moves on to the
                // next screen.
                int newVersionCode = response.optInt("versionCode");
                int currentVersionCode = info.versionCode;

                if (currentVersionCode < newVersionCode) {
                    updateVersionAlert();
                } else {
                    Handler handler = new Handler();
                    // A zero delay posts the runnable to this thread's queue, so it runs after the
                    // current callback returns.
                    handler.postDelayed(runnable, 0);
                }
            }

            // Each failure opens a new dialog, and each retry starts a fresh request.
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                // try get CodeVersion again!
                App.showAlertDialog(that, "ไม่สามารถติดต่อ Server ได้ขณะนี้", "ไม่สามารถติดต่อ Server ได้ขณะนี้ กรุณาเซ็คระบบการเชื่อมต่อ Internet แล้วลองอีกครั้ง", null, "ลองอีกครั้ง", null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        getCodeVersion();
                        return false;
                    }
                });
            }
        });
    }

    private void updateVersionAlert() {
        // The dialog has only the Play Store button; tapping it leaves the app, and returning here
        // runs the version check again.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.update_title))
                .setMessage(getString(R.string.newupdate_msg))
                .setNegativeButton(getString(R.string.goto_playstore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        Log.d(TAG, appPackageName);
                        try {
                            // The market scheme opens the store app; if no app handles it,
                            // ActivityNotFoundException falls back to the web page.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    private boolean checkPlayServices() {
        // Returns true only when Play Services is available. A user-recoverable error shows
        // Google's dialog, whose result arrives in onActivityResult; any other error shows a toast
        // and closes the activity.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(status);
            } else {
                App.showToast(this, "Google Play Services must be installed.");
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Cancelling the recovery dialog closes the activity; other results just return.
                if (resultCode == RESULT_CANCELED) {
                    App.showToast(this, "Google Play Services must be installed.");
                    finish();
                }
                return;
        }
        // Other request codes go to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
