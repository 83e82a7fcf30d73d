/*
 * Tests the job list screen under Robolectric against the harness's stub backend, signed in as the
 * sample driver somchai. Each test reads the screen back through small helpers. rows() reduces the
 * list to each row's first text line, text() reads one label, and store() writes a job straight
 * into the local SQLite store. Writing jobs that way lets fetchJobListToUI be made to render
 * chosen statuses without going through the server. Setup signs in before the activity starts and
 * waits for the first rows, so every test begins with a populated current-job list.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class JobListActivityTest extends Harness {
    private JobListActivity activity;

    /**
     * Order matters here: logIn runs before setupActivity so the activity starts with the
     * signed-in driver's preferences. The rows are not present when setupActivity returns, so
     * setup blocks until at least one is drawn.
     */
    @Before
    public void openAsSomchai() throws Exception {
        logIn("somchai", "pass1234");
        activity = Robolectric.setupActivity(JobListActivity.class);
        waitFor(() -> rows().size() > 0);
    }

    /**
     * Only LinearLayout children of the list count as rows, so any other view in the list is
     * skipped. From each row, the first child TextView's text is split on newlines and only the
     * first piece is kept. For example, a row reading "#102\n..." yields "#102".
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.jobList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof LinearLayout) {
                rows.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString().split("\n")[0]);
            }
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a minimal job JSON keyed by "x" plus the id. For example, store("7", "Delivered",
     * "d1") writes key "x7" with id "7", status "Delivered", driver acct "d1", no routes and an
     * empty quote. Status and owner are also passed as their own columns, which is what the
     * store's per-driver and per-status queries read.
     */
    private void store(String id, String status, String acct) {
        new MySQLiteHelper(activity).insertOrUpdateIfExist("x" + id, "{\"_id\":\"x" + id + "\",\"id\":\"" + id + "\",\"status\":\"" + status
                + "\",\"driver\":{\"acct\":\"" + acct + "\"},\"routes\":[],\"quote\":{}}", status, acct);
    }

    @Test
    public void listShowsOnlyThisDriversCurrentJobsHighestIdFirstAndOpensDetail() throws Exception {
        // The stored _id and driverClass show that login saved the sample driver's profile. The
        // rows show only this driver's current jobs, ordered #102 before #101.
        assertEquals("d1", prefs().getString("_id", null));
        assertEquals("parttime", prefs().getString("driverClass", null));
        assertEquals(List.of("#102", "#101"), rows());
        assertEquals("รายการงาน", text(R.id.jobListTitle));
        // Opening the list must also start AppService; only the class name's ending is checked.
        assertTrue(shadowOf(activity).getNextStartedService().getComponent().getClassName().endsWith("AppService"));

        ((ViewGroup) activity.findViewById(R.id.jobList)).getChildAt(0).performClick();
        // The first row is #102, and the detail intent carries "j102" rather than the displayed
        // "#102".
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("j102", detail.getStringExtra("jobId"));
    }

    @Test
    public void gpsOffShowsTheGpsAlertAndRefreshesNothing() throws Exception {
        // GPS is switched off on the shadow LocationManager and a second activity is started, so
        // it sees the disabled provider from its first frame. The one built in setup is left as it
        // was.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity = Robolectric.setupActivity(JobListActivity.class);
        waitFor(() -> true);
        // With GPS off, no job rows are drawn and the GPS alert is shown instead. Its positive
        // button must open the system location settings screen.
        assertEquals(List.of(), rows());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS ปิดอยู่", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void homeTogglesTheMenuAndMenuShowsHistoryThenCredit() throws Exception {
        View menu = activity.findViewById(R.id.menuHistory);
        // The home item opens the side menu. The test waits until the history entry is actually
        // visible before clicking it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        waitFor(() -> menu.isShown());
        assertTrue(menu.isShown());

        menu.performClick();
        assertEquals("ประวัติงาน", text(R.id.jobListTitle));
        // History shows only the sample's finished job #90. The credit page hides the job list
        // entirely, and going back to current jobs restores #102 and #101.
        assertEquals(List.of("#90"), rows());

        activity.findViewById(R.id.menuCredit).performClick();
        assertEquals("เครดิต", text(R.id.jobListTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.jobList).getVisibility());

        activity.findViewById(R.id.menuCurrentJob).performClick();
        assertEquals(List.of("#102", "#101"), rows());
    }

    @Test
    public void receiveJobsSwitchMarksTheDriverBusyAndBack() {
        Switch receiveJobs = (Switch) activity.findViewById(R.id.receiveJobSwitch);
        // The switch starts checked, meaning the driver accepts jobs. Each getBoolean default is
        // the opposite of the expected value, so a missing isBusy key fails the check instead of
        // passing by accident.
        assertTrue(receiveJobs.isChecked());
        receiveJobs.performClick();
        assertTrue(prefs().getBoolean("isBusy", false));
        assertEquals("สถานะ: ไม่ว่างรับงาน", text(R.id.isBusyTextView));
        assertEquals("ไม่ว่างรับงาน", ShadowToast.getTextOfLatestToast());
        receiveJobs.performClick();
        assertFalse(prefs().getBoolean("isBusy", true));
        assertEquals("สถานะ: พร้อมรับงาน", text(R.id.isBusyTextView));
    }

    @Test
    public void logoutRemovesTokenAndJobsAndOpensLogin() throws Exception {
        activity.findViewById(R.id.menuLogout).performClick();
        // Logout asks for confirmation, and only the dialog's positive button performs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        assertFalse(prefs().contains("token"));
        assertFalse(prefs().contains("timestamp"));
        assertEquals("offline", prefs().getString("status", null));
        // After logout the token and timestamp are gone, status is "offline", and the local job
        // table holds no rows.
        assertEquals(0, new MySQLiteHelper(activity).numberOfRows());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void croppedProfilePhotoIsUploadedAndShownAsTheDriversPhoto() throws Exception {
        File cropped = new File(activity.getCacheDir(), "cropped");
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 40x40 red PNG in the cache directory stands in for the cropper's output.
        // onActivityResult is called directly with REQUEST_CROP and RESULT_OK, as if the crop
        // screen had returned it.
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        waitFor(() -> prefs().getString("driverImgPath", "").endsWith("profile.png"));

        String path = prefs().getString("driverImgPath", null);
        assertEquals(path, server.find("drivers", "d1").getString("driverImgPath"));
        // The server's stored upload must be a PNG: 0x89 is the first byte of the PNG signature.
        assertEquals((byte) 0x89, server.files.get(path)[0]);
        ImageView shown = (ImageView) activity.findViewById(R.id.driverImg);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        // Reading pixel (48, 48) only works if the shown bitmap is at least 49 pixels wide. So the
        // image view holds a bitmap larger than the 40x40 source, not the original.
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(48, 48));
    }

    @Test
    public void photoOptionsAndCallCentre() {
        activity.findViewById(R.id.driverImg).performClick();
        // Tapping the photo adds a popup to the activity's window manager. The newest view there
        // is taken as that popup, and it must be an ordinary application window.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View options = windows.get(windows.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ((WindowManager.LayoutParams) options.getLayoutParams()).type);
        options.findViewById(R.id.from_gallery).performClick();
        assertEquals(Crop.REQUEST_PICK, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // The call-centre menu item must start a direct ACTION_CALL to the fixed tel: number, not
        // a dial screen.
        shadowOf(activity).clickMenuItem(R.id.action_contact_callcenter);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0812345678", call.getDataString());
    }

    @Test
    public void finishedStatusesGoToHistoryAndEmptyStatesShow() {
        store("7", "Delivered", "d1");
        store("8", "Cancelled", "d1");
        store("300", "Delivering", "d2");
        // The two setVar flags pick which list fetchJobListToUI renders: (false, true) gives
        // history, as the #90 row shows. Delivered #7 and Cancelled #8 join it in descending
        // order, while d2's job #300 is left out.
        activity.setVar(false, true);
        activity.fetchJobListToUI();
        assertEquals(List.of("#90", "#8", "#7"), rows());

        // Dropping the table also removes the sample jobs. The only row left is a Completed one,
        // so the current list, chosen with (true, false), falls back to the empty layout.
        new MySQLiteHelper(activity).dropTable();
        store("5", "Completed", "d1");
        activity.setVar(true, false);
        activity.fetchJobListToUI();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noJobLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.jobScrollView).getVisibility());
        assertEquals("ยังไม่มีงานที่ได้รับมอบหมาย", text(R.id.noJob));

        // With the table empty, history shows its own empty-state text, distinct from the current
        // list's.
        new MySQLiteHelper(activity).dropTable();
        activity.setVar(false, true);
        activity.fetchJobListToUI();
        assertEquals("ยังไม่มีประวัติงาน", text(R.id.noJob));
    }
}
