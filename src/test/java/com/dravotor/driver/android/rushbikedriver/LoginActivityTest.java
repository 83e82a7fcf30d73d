/*
 * Tests the login screen against the stub backend. submit() opens a fresh LoginActivity, fills
 * both fields, clicks login and waits until the screen either starts another activity or shows a
 * toast. The tests then read the result from the started intent, the toast, the preferences and
 * the server's driver record.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Harness {

    private LoginActivity submit(String username, String password) throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        // Peeking leaves the started intent queued, so the test can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void loginStoresTokenSendsPushTokenAndOpensJobList() throws Exception {
        // A push token saved before login must end up on the server's driver record d1, so login
        // uploads whatever fcmToken is stored.
        prefs().edit().putString("fcmToken", "push-1").commit();
        Intent next = shadowOf(submit("somchai", "pass1234")).getNextStartedActivity();

        assertEquals(JobListActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly NEW_TASK with CLEAR_TASK, so the job list replaces the login
        // screen rather than stacking on it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("d1", prefs().getString("_id", null));
        assertTrue(prefs().getBoolean("autoLogin", false));
        assertEquals("push-1", server.find("drivers", "d1").getString("fcmToken"));
        assertTrue(prefs().getString("token", "").length() > 0);
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() throws Exception {
        // The server is stopped first, so any request would fail. The empty-field toast therefore
        // shows the check happens before any network call; the server is restarted on the harness
        // port afterwards.
        server.stop();
        LoginActivity activity = submit("somchai", "");
        assertEquals("กรุณากรอกชื่อผู้ใช้และรหัสผ่าน", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        server.start(port);
    }

    @Test
    public void wrongPasswordIsRefusedAndStays() throws Exception {
        LoginActivity activity = submit("somchai", "wrong");
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused login must not leave a token in the preferences.
        assertFalse(prefs().contains("token"));
    }
}
