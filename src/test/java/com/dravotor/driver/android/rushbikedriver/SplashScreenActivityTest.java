/*
 * Tests where the splash screen goes after checking the app version with the stub backend.
 * launch() starts the splash activity and waits for either a started activity or an alert dialog.
 * It returns the started intent, or null when only a dialog appeared. The tests cover no token, a
 * stored token, a newer server version, a non-JSON version answer and a server that is down.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends Harness {

    private Intent launch() throws Exception {
        final SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        // Peeking leaves the intent queued for getNextStartedActivity on the following line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchWithoutTokenGoesToLogin() throws Exception {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        // Even without a token, the splash screen sets the stored status to "available".
        assertEquals("available", prefs().getString("status", null));
    }

    @Test
    public void launchWithTokenGoesToJobList() throws Exception {
        logIn("somchai", "pass1234");
        assertEquals(JobListActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void newerServerVersionPromptsForUpdateAndGoesNowhere() throws Exception {
        // Setting the stub's versionCode to 2 makes it report a newer version. launch() then
        // returns null because only the update dialog appears and no screen starts.
        server.data.put("versionCode", 2);
        assertNull(launch());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("มีเวอร์ชันใหม่", shadowOf(dialog).getTitle().toString());
        assertEquals("ไปที่ Play Store", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // An application window of the splash: a system alert window needs the overlay permission.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, dialog.getWindow().getAttributes().type);
    }

    @Test
    public void versionAnswerThatIsNotJsonShowsRetryDialog() throws Exception {
        // The stub serves a stored upload as it is: here a 200 whose body is not JSON.
        server.files.put("/uploads/currentVersion/driver", "<html>".getBytes());
        // Appending "/uploads" sends the version request to /uploads/currentVersion/driver, where
        // the stub returns the stored "<html>" bytes. The splash screen must treat that unparsable
        // answer like an unreachable server.
        API.BASE_URL += "/uploads";
        assertNull(launch());
        assertEquals("ไม่สามารถติดต่อ Server ได้ขณะนี้", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void serverDownShowsRetryDialogWhoseButtonAsksAgain() throws Exception {
        // The server is down before the splash starts, so the first version request fails and the
        // retry dialog appears. The server then comes back on the same port, and the retry button
        // repeats the request. With no token stored, that leads to the login screen.
        server.stop();
        final SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ไม่สามารถติดต่อ Server ได้ขณะนี้", shadowOf(dialog).getTitle().toString());

        server.start(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
