/*
 * Drives the job detail screen with Robolectric against the stub backend. It checks how a stored
 * job is shown, how item checks gate the leave button, the arrive, leave and done flow over two
 * routes, the photo and signature uploads, the call and navigation intents, the fare for each
 * driver class and the time panels. Setup logs in and runs the profile fetch and then the batch
 * update, as the app does, so the screen finds the driver flags in preferences and the jobs in
 * SQLite. Assertions read both the views and the stored job, so each step is checked on screen and
 * in the database.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JobDetailActivityTest extends Harness {
    private JobDetailActivity activity;
    private MySQLiteHelper db;

    /** Logs in as somchai (parttime, photo and signature asked) and runs the app's profile and batch update. */
    @Before
    public void storeSomchaisJobs() throws Exception {
        // Fixed to UTC so stored times show the same on every machine, as the 10:30 and 14:00
        // texts below expect.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        logIn("somchai", "pass1234");
        final boolean[] done = new boolean[1];
        API.getUserProfileAndStore(RuntimeEnvironment.getApplication(),
                msg -> { API.getBatchUpdate(RuntimeEnvironment.getApplication(), batch -> done[0] = true); return false; });
        waitFor(() -> done[0]);
        db = new MySQLiteHelper(RuntimeEnvironment.getApplication());
    }

    private void open(String jobId) {
        // setup runs create, start and resume, so the screen is fully bound when open returns;
        // opening again replaces the field.
        activity = Robolectric.buildActivity(JobDetailActivity.class, new Intent().putExtra("jobId", jobId)).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View route(int index, int id) {
        // Routes sit at every second child of the container, so route 1 is child 2.
        return ((ViewGroup) activity.findViewById(R.id.routeContainer)).getChildAt(index * 2).findViewById(id);
    }

    private JSONObject storedRoute(int index) throws Exception {
        // Reads the device database, not the server, to see what the screen stored.
        return new JSONObject(db.getJobById("j101")).getJSONArray("routes").getJSONObject(index);
    }

    @Test
    public void detailShowsTheStoredJob() {
        open("j101");
        assertEquals("งานส่ง ID: 101", activity.getTitle().toString());
        assertEquals("สถานะได้รับมอบหมาย", text(R.id.statusTextView));
        assertEquals("VendorID : V-77", text(R.id.orderID));
        assertEquals(2, ((ListView) activity.findViewById(R.id.listDetailData)).getAdapter().getCount());
        assertEquals("ฝากไว้ที่ป้อมยาม", text(R.id.description));
        assertEquals("ค่าบริการเต็ม(พาร์ทไทม์) 90.00 บาท", text(R.id.rawTotalFare));
        assertEquals("120.00", text(R.id.totalFare));
        assertEquals("ระยะทางทั้งหมด  12.35 กิโลเมตร", text(R.id.totalDistance));
        assertEquals("เงินสด", text(R.id.paymentMethod));
        assertEquals("คุณวิภา", text(R.id.contactName));
        assertEquals("อาคาร A ชั้น 3 ถนนสีลม", ((TextView) route(0, R.id.address)).getText().toString());
        // At first only the first route offers arrive; the second waits until the first is done.
        assertEquals(View.VISIBLE, route(0, R.id.arriveBtn).getVisibility());
        assertEquals(View.GONE, route(1, R.id.arriveBtn).getVisibility());
        assertEquals(View.VISIBLE, route(0, R.id.rightArrow).getVisibility());
    }

    @Test
    public void tappingItemRowsTogglesTheirBoxesAndTheLeaveButton() {
        open("j101");
        ListView items = (ListView) activity.findViewById(R.id.listDetailData);
        items.getChildAt(0).performClick();
        // Tapping a row sets its menuCheck entry to the string "true" and counts it in checkBtn;
        // both are static fields on the activity.
        assertEquals("true", JobDetailActivity.menuCheck[0]);
        assertEquals(1, JobDetailActivity.checkBtn);
        assertTrue(JobDetailActivity.leaveBtn.isEnabled());
        // A second checked row disables leave, and unchecking it enables leave again.
        items.getChildAt(1).performClick();
        assertFalse(JobDetailActivity.leaveBtn.isEnabled());
        items.getChildAt(1).performClick();
        assertTrue(JobDetailActivity.leaveBtn.isEnabled());
        // Rebinding the rows shows that each checkbox follows menuCheck: row 0 is still checked
        // and row 1 is cleared.
        shadowOf(items).populateItems();
        assertTrue(((CheckBox) ((ViewGroup) items.getChildAt(0)).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) ((ViewGroup) items.getChildAt(1)).getChildAt(0)).isChecked());
    }

    @Test
    public void arriveLeaveAndDoneOverTwoRoutes() throws Exception {
        // Turning off photo and signature hides those buttons and lets leave go through without a
        // warning.
        prefs().edit().putBoolean("isPhoto", false).putBoolean("isSign", false).commit();
        open("j101");
        route(0, R.id.arriveBtn).performClick();
        assertTrue(storedRoute(0).getBoolean("isArrived"));
        assertEquals(View.GONE, route(0, R.id.takePhotoBtn).getVisibility());
        route(0, R.id.leaveBtn).performClick();
        assertTrue(storedRoute(0).getBoolean("isDone"));
        // Leaving route 0 unlocks arrive on route 1.
        assertEquals(View.VISIBLE, route(1, R.id.arriveBtn).getVisibility());

        route(1, R.id.arriveBtn).performClick();
        // The last route offers done instead of leave.
        assertEquals(View.GONE, route(1, R.id.leaveBtn).getVisibility());
        route(1, R.id.doneBtn).performClick();
        assertTrue(storedRoute(1).getBoolean("isDone"));
        // Done on the last route marks the whole job Delivered, opens the job list and turns the
        // status grey.
        assertEquals("Delivered", new JSONObject(db.getJobById("j101")).getString("status"));
        assertEquals(JobListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("สถานะส่งแล้ว", text(R.id.statusTextView));
        assertEquals(Color.GRAY, ((ColorDrawable) activity.findViewById(R.id.statusTextView).getBackground()).getColor());
    }

    @Test
    public void leavingWithoutTheRequiredPhotoWarnsAndContinueLeaves() throws Exception {
        // With the profile's photo and signature flags left as fetched, both proof buttons appear
        // after arriving.
        open("j101");
        route(0, R.id.arriveBtn).performClick();
        assertEquals(View.VISIBLE, route(0, R.id.takePhotoBtn).getVisibility());
        assertEquals(View.VISIBLE, route(0, R.id.signatureBtn).getVisibility());
        route(0, R.id.leaveBtn).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("แจ่งเตือน", shadowOf(warning).getTitle().toString());
        // The route stays open while the warning is showing.
        assertFalse(storedRoute(0).optBoolean("isDone"));

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is always true, so this only runs the looper once, letting the button's
        // work finish.
        waitFor(() -> true);
        assertTrue(storedRoute(0).getBoolean("isDone"));
    }

    /**
     * Native graphics are needed so the bitmaps hold real pixels to compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAndSignatureAreUploadedIntoTheRouteAndShown() throws Exception {
        open("j101");
        route(0, R.id.arriveBtn).performClick();
        // Registers a camera activity that answers the capture intent, so the take-photo button
        // finds an app to start.
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        route(0, R.id.takePhotoBtn).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The camera's result carries the photo as the "data" bitmap, here an 8 by 8 blue square.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        waitFor(() -> storedRoute(0).has("proofOfDelivery"));
        String photoPath = storedRoute(0).getJSONObject("proofOfDelivery").getString("packageImgPath");
        // The stored proof path must name a file the server actually received.
        assertTrue(photoPath.endsWith("packageImg.png") && server.files.containsKey(photoPath));

        route(0, R.id.signatureBtn).performClick();
        Intent signing = shadowOf(activity).getNextStartedActivityForResult().intent;
        Signature signature = Robolectric.buildActivity(Signature.class, signing).setup().get();
        View pad = ((ViewGroup) signature.findViewById(R.id.signaturePad)).getChildAt(0);
        // The first stroke runs from (10,10) to (60,40), passing through (35,25), and is then
        // cleared.
        stroke(pad, 10, 10, 60, 40);
        signature.findViewById(R.id.clearButton).performClick();
        stroke(pad, 10, 100, 60, 100);
        signature.findViewById(R.id.saveButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
        byte[] png = shadowOf(signature).getResultIntent().getByteArrayExtra("BYTEARRAY");
        Bitmap signed = BitmapFactory.decodeByteArray(png, 0, png.length);
        // (35,25) is white because the clear removed the first stroke, and (35,100) lies on the
        // second, horizontal stroke at y 100, so it is black.
        assertEquals(Color.WHITE, signed.getPixel(35, 25));
        assertEquals(Color.BLACK, signed.getPixel(35, 100));

        shadowOf(activity).receiveResult(signing, Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        waitFor(() -> storedRoute(0).getJSONObject("proofOfDelivery").has("signatureImgPath"));
        String signaturePath = storedRoute(0).getJSONObject("proofOfDelivery").getString("signatureImgPath");
        // The signature bytes reach the server unchanged.
        assertArrayEquals(png, server.files.get(signaturePath));
        // The second upload adds signatureImgPath without losing the photo path.
        assertEquals(photoPath, storedRoute(0).getJSONObject("proofOfDelivery").getString("packageImgPath"));

        // Opening again loads the photo from the media host, which the harness pointed at the
        // server; pixel (4,4) is the middle of the 8 by 8 square.
        open("j101");
        ImageView shown = (ImageView) route(0, R.id.packageImg);
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(4, 4));
    }

    private static void stroke(View pad, float x1, float y1, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        // A down event then a move event make the pad moveTo the first point and lineTo the
        // second, drawing one straight segment.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x2, y2, 0));
    }

    @Test
    public void callAndNavigationButtonsStartTheirIntents() {
        open("j101");
        activity.findViewById(R.id.callContactBtn).performClick();
        // The contact button dials the job's contact through a tel: URI.
        assertEquals("tel:0891112222", shadowOf(activity).getNextStartedActivity().getDataString());
        route(1, R.id.callBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // A route's call button uses ACTION_CALL with that stop's number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0817654321", call.getDataString());
        route(1, R.id.navigationBtn).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        // Navigation targets the route's coordinates in driving mode and is addressed to the maps
        // app's package.
        assertEquals("google.navigation:q=13.7367,100.5602&mode=d", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }

    @Test
    public void fareFollowsTheDriverClass() {
        // Three classes, including an unlisted "other", each give a different full fare.
        String[][] fares = { { "fulltime", "100.00" }, { "parttimeEntry", "80.00" }, { "other", "70.00" } };
        open("j101");
        for (String[] fare : fares) {
            prefs().edit().putString("driverClass", fare[0]).commit();
            // onResume reads driverClass again and redraws the fare without reopening the screen;
            // the label text stays the same for every class.
            activity.onResume();
            assertEquals("ค่าบริการเต็ม(พาร์ทไทม์) " + fare[1] + " บาท", text(R.id.rawTotalFare));
        }
    }

    @Test
    public void timePanelsShowImmediateOrScheduledSending() {
        open("j101");
        // j101 is sent at once, so the send-time panel shows; j102 is scheduled, so that panel
        // hides and the date range and time show instead.
        assertEquals("ส่งทันที", text(R.id.statusSendTextview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendtimeTextView).getVisibility());
        assertEquals("10:30 น.", text(R.id.timeTextView));

        open("j102");
        assertEquals("ตั้งเวลาส่ง", text(R.id.statusSendTextview));
        assertEquals(View.GONE, activity.findViewById(R.id.sendtimeTextView).getVisibility());
        assertEquals("16/12/2026 - 16/12/2026", text(R.id.dateYesTextView));
        assertEquals("14:00 น.", text(R.id.timeYesTextView));
        assertEquals("บัตรเครดิต", text(R.id.paymentMethod));
    }

    @Test
    public void statusWords() {
        assertEquals("กำลังจัดส่ง", App.statusInThai("Delivering"));
        assertEquals("เสร็จสมบูรณ์", App.statusInThai("Completed"));
        assertEquals("ยกเลิก", App.statusInThai("Cancelled"));
        // A status with no Thai word is returned as given.
        assertEquals("Returned", App.statusInThai("Returned"));
        assertTrue(App.isDeliveryDone("Cancelled"));
        assertFalse(App.isDeliveryDone("Delivering"));
    }
}
