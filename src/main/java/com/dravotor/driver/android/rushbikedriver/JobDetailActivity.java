/*
 * Shows one delivery job loaded from the local SQLite store and lets the driver move through its
 * route points. The job id comes from the launching intent. onResume does all the rendering: it
 * reparses the stored JSON into obj and routes, fills the header, item list, fares and contact,
 * then rebuilds one row per route point whose buttons follow that point's isArrived and isDone
 * flags. Button handlers change the shared obj/routes JSON in place, write the whole object back
 * with insertOrUpdateIfExist, send local broadcasts and redraw. Photo and signature capture return
 * through onActivityResult, which uploads the bytes and records the remote path on the route point
 * whose index was saved in the "login" preferences before capture began.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends Activity {

    /**
     * Static, so every instance and other classes share it; onResume replaces adapter, checkBtn
     * and menuCheck each time the job has a non-empty itemDetail array, with checkBtn holding the
     * item count.
     */
    public static ListMenuAdapter adapter;
    public static int checkBtn;
    /**
     * Reassigned for every route row while onResume builds the list, so after a rebuild it points
     * at the leave button of the last row.
     */
    public static BootstrapButton leaveBtn;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Kept so anonymous listeners and callbacks can pass the activity as a Context, where "this"
     * would mean the listener.
     */
    private Context that = this;
    private MySQLiteHelper db;
    private TextView statusTextView;
    private TextView timeTextView;
    private TextView dateTextView;
    private TextView orderID;
    private TextView contactNameTV;
    private TextView contactPhoneTV;
    private IconButton callContactBtn;
    private TextView descriptionTextView;
    private ListView listdetaildata;
    private View topLineDivider;
    private View top2LineDivider;
    private ImageView parcelImg;
    private String jobId;
    private TextView totalDistanceTV;
    private TextView rawTotalFareTV;
    private FlowLayout totalFareContainer;
    private TextView totalFareTV;
    private TextView paymentMethodTV;
    private LinearLayout routeContainer;
    private LinearLayout fareContainer;
    /**
     * Holds the same array instance that sits inside obj, so put calls on a route entry change obj
     * too, and obj.toString() then carries the change into the database.
     */
    private JSONArray routes;
    private JSONObject obj;

    /**
     * Parses the stored ISO-8601 timestamps; its Z pattern letter needs a numeric offset, which is
     * why onResume swaps a trailing "Z" for "+0000" before parsing.
     */
    private SimpleDateFormat iso8601df;
    private SimpleDateFormat normaldf;
    private SimpleDateFormat shortdf;
    private SimpleDateFormat datedf;
    private SimpleDateFormat timedf;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    private String driverId;

    /**
     * Refreshed from preferences on every onResume; they decide whether the photo and signature
     * buttons appear and whether checkBeforeLeave warns before leaving a point.
     */
    private Boolean isPhoto = false;
    private Boolean isSign = false;
    private Boolean isQuestion = false;

    private String status;
    private String driverClass;
    /**
     * Starts at 0 and is overwritten only when the job has a driverRevenue object; -1 there means
     * the key for the driver's class was missing.
     */
    private double rawTotalFare = 0;

    /**
     * Numeric "id" from the job JSON, used only in the title; lookups and broadcasts use the
     * string jobId instead.
     */
    private int jobNumber;

    public static String[] menuCheck;
    private String jobClass = null;

    /**
     * Two alternative header layouts: one for immediate delivery and one for a scheduled range,
     * shown one at a time by onResume.
     */
    TextView dateYesTextView, timeYesTextView,statusSend;
    LinearLayout yesArriveTextView, noArriveTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail);

        // The editor is kept for the activity's lifetime and reused by onResume and the photo and
        // signature buttons to store jobId, photoIndex and signatureIndex.
        sharedPref = this.getSharedPreferences("login", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        db = new MySQLiteHelper(this);
        iso8601df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        normaldf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        shortdf = new SimpleDateFormat("dd/MM HH:mm");
        datedf = new SimpleDateFormat("dd/MM/yyyy");
        timedf = new SimpleDateFormat("HH:mm");

        // Only binds views; nothing is filled in until onResume, which runs after onCreate and
        // again after every change this screen makes.
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        timeTextView = (TextView) findViewById(R.id.timeTextView);
        dateTextView = (TextView) findViewById(R.id.dateTextView);
        noArriveTextView = (LinearLayout)findViewById(R.id.sendtimeTextView);
        yesArriveTextView = (LinearLayout)findViewById(R.id.arriveSendTextView);
        dateYesTextView = (TextView) findViewById(R.id.dateYesTextView);
        timeYesTextView = (TextView) findViewById(R.id.timeYesTextView);
        statusSend = (TextView) findViewById(R.id.statusSendTextview);
        fareContainer = (LinearLayout) findViewById(R.id.fareContainer);
        routeContainer = (LinearLayout) findViewById(R.id.routeContainer);
        parcelImg = (ImageView) findViewById(R.id.parcelImg);
        descriptionTextView = (TextView) findViewById(R.id.description);
        topLineDivider = findViewById(R.id.topLineDivider);
        top2LineDivider = findViewById(R.id.top2LineDivider);
        totalDistanceTV = (TextView) findViewById(R.id.totalDistance);
        rawTotalFareTV = (TextView) findViewById(R.id.rawTotalFare);
        totalFareContainer = (FlowLayout) findViewById(R.id.totalFareContainer);
        totalFareTV = (TextView) findViewById(R.id.totalFare);
        paymentMethodTV = (TextView) findViewById(R.id.paymentMethod);
        contactNameTV = (TextView) findViewById(R.id.contactName);
        contactPhoneTV = (TextView) findViewById(R.id.contactPhone);
        callContactBtn = (IconButton) findViewById(R.id.callContactBtn);
        listdetaildata = (ListView) findViewById(R.id.listDetailData);
        orderID = (TextView) findViewById(R.id.orderID);

        // Enables the Up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_job_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id falls through to the superclass result.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_contact_callcenter:
                // ACTION_CALL dials at once without showing the dialer, so it needs the CALL_PHONE
                // permission at runtime.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:0200000000"));
                startActivity(callIntent);
                break;
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                Intent intent = new Intent(this, JobListActivity.class);
                // Starts JobListActivity with a plain intent and does not call finish on this
                // activity.
                startActivity(intent);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Builds a turn-by-turn navigation URI in driving mode; for example lat 13.75 and lng 100.5
     * give "google.navigation:q=13.75,100.5&mode=d". The Maps package is tried first, then any app
     * that accepts the URI, and a toast is shown only when neither can be started.
     */
    public void navigateByGoogleMap(Double lat, Double lng) {
        // Create a Uri from an intent string. Use the result to create an Intent.
        String uri = "google.navigation:q=" + lat + "," + lng + "&mode=d";
        Uri gmmIntentUri = Uri.parse(uri);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
        // Attempt to start an activity that can handle the Intent
        try {
            // setPackage makes the intent explicit, so ActivityNotFoundException here means the
            // Maps app is absent and the fallback below runs.
            startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            // Same URI without a package, so the system may pick any navigation handler.
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(this, "กรุณาลงโปรแกรม Google Map", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen and is also called directly after each in-place
        // change, so everything below must be able to redraw from scratch.
        Log.d(TAG, "onResume!");

        try {

            // Records the visible screen in AppService's static onScreen.
            AppService.onScreen = "jobDetail"; // store to App Service on current screen

            isPhoto = sharedPref.getBoolean("isPhoto", false);
            isSign = sharedPref.getBoolean("isSign", false);
            isQuestion = sharedPref.getBoolean("isQuestion", false);

            // Falls back to "fulltime" when no class is stored; the value picks the driverRevenue
            // key further down.
            driverClass = sharedPref.getString("driverClass", "fulltime");    // fulltime, parttime, parttimeEntry

            // The id is written to preferences before the null check, so the stored jobId always
            // matches the last intent seen.
            jobId = getIntent().getStringExtra("jobId");

            editor.putString("jobId", jobId);
            editor.commit();

            // Without an id no record can be loaded, so the screen closes at once.
            if (jobId == null) {
                Log.e(TAG, "jobId is null.");
                finish();
                return;
            }

            // Reparses the record on every call and discards the previous obj, so any in-memory
            // change must be written to the database before onResume is called again.
            obj = new JSONObject(db.getJobById(jobId));
            driverId = sharedPref.getString("_id", null);

            // getJSONArray, getString and getInt throw when a key is missing; the outer catch then
            // only prints the trace, which leaves the screen partly filled.
            routes = obj.getJSONArray("routes");
            status = obj.getString("status");

            jobNumber = obj.getInt("id");

            Log.d(TAG, "status = " + status);

            setTitle("งานส่ง ID: " + jobNumber);

            // optString gives "" when the key is absent, and "" fails to parse below; a value
            // ending in ":00.000Z" becomes ":00.000+0000", which iso8601df accepts.
            String dateString = obj.optString("date");
            dateString = dateString.replace("Z", "+0000");
            String arriveDateString = obj.optString("arriveDate");
            arriveDateString = arriveDateString.replace("Z", "+0000");

            // Both start empty. A value that is missing or fails to parse shows as not specified.
            Date date = null;
            Date arriveDate = null;

            try {
                date = iso8601df.parse(dateString);
            } catch (ParseException e) {
                Log.e(TAG, "date is empty");
            }

            try {
                arriveDate = iso8601df.parse(arriveDateString); // job arrive time
            } catch (ParseException e) {
                Log.e(TAG, "arriveDate is empty");
            }

            // statusInThai turns the raw status into its display text, and a status that
            // App.isDeliveryDone accepts gets a grey background.
            statusTextView.setText("สถานะ" + App.statusInThai(status));

            if (App.isDeliveryDone(status)) {
                statusTextView.setBackgroundColor(Color.GRAY);
            }

            // Placeholders stay in place whenever the matching Date could not be parsed.
            String arriveDateDateStr = "ไม่กำหนด";
            String arriveDateTimeStr = "ไม่กำหนด";

            String dateDateStr = "ไม่กำหนด";
            String dateTimeStr = "ไม่กำหนด";

            if (arriveDate!=null){
                arriveDateDateStr = datedf.format(arriveDate);
                arriveDateTimeStr = timedf.format(arriveDate);
            }
            if (date!=null){
                dateDateStr = datedf.format(date);
                dateTimeStr = timedf.format(date);
            }
            // Equal raw strings mean immediate delivery, shown as one date and time from
            // arriveDate; otherwise the scheduled layout shows the arriveDate date, a dash, the
            // date date, and the arriveDate time. Two missing dates are both "" and therefore
            // equal, so such a job shows as immediate with placeholders.
            if(dateString.equals(arriveDateString)){
                yesArriveTextView.setVisibility(View.GONE);
                noArriveTextView.setVisibility(View.VISIBLE);
                statusSend.setText("ส่งทันที");
                dateTextView.setText(arriveDateDateStr+" - ");
                timeTextView.setText(arriveDateTimeStr+" น.");

            }else{
                statusSend.setText("ตั้งเวลาส่ง");
                noArriveTextView.setVisibility(View.GONE);
                yesArriveTextView.setVisibility(View.VISIBLE);
                dateYesTextView.setText(arriveDateDateStr+" - "+dateDateStr);
                timeYesTextView.setText(arriveDateTimeStr+" น.");
            }

            // Hidden first and shown again by a parcel image or a description, so the divider
            // appears only when at least one of them exists.
            topLineDivider.setVisibility(View.GONE);

            String parcelImgPath = obj.optString("parcelImagePath");
            Log.d(TAG,parcelImgPath);
            // Picasso loads the image in the background from MEDIA_URL plus the stored relative
            // path, scaled to fill the view.
            if (!parcelImgPath.equals("")) {
                Picasso.with(that)
                        .load(API.MEDIA_URL + parcelImgPath)
                        .fit().centerCrop()
                        .into(parcelImg);
                parcelImg.setVisibility(View.VISIBLE);
                topLineDivider.setVisibility(View.VISIBLE);
            } else {
                parcelImg.setVisibility(View.GONE);
            }
            //-------------------------------------------Push เอารายการออมา
            JSONArray jsArr = obj.optJSONArray("itemDetail");
            // The item list is built only for a non-empty itemDetail; getString throws on any
            // missing field, which aborts the rest of onResume through the outer catch.
            if (jsArr != null && jsArr.length() > 0){
                String[] dropID = new String[jsArr.length()];
                String[] dropDetail = new String[jsArr.length()];
                String[] dropPrice = new String[jsArr.length()];
                String[] dropMenu = new String[jsArr.length()];
                for (int i = 0; i < jsArr.length(); i++) {

                    JSONObject objJson = jsArr.getJSONObject(i);
                    String idOrder = objJson.getString("orderDetail_id");
                    String menuOrder = objJson.getString("menu_name");
                    String detailTotal = objJson.getString("orderDetail_total");
                    String detailComment = objJson.getString("orderDetail_comment");

                    dropID[i] = idOrder;
                    dropDetail[i] = detailComment;
                    dropPrice[i] = detailTotal;
                    dropMenu[i] = menuOrder;


                }
                // Four parallel arrays share index i; the adapter receives the comment, menu name
                // and total arrays in that order.
                checkBtn = dropMenu.length;
                menuCheck = new String[dropMenu.length];
                adapter = new ListMenuAdapter(getApplicationContext(), dropDetail, dropMenu,dropPrice);
                listdetaildata.setAdapter(adapter);
                // Falls back to the literal "(Vendor ID)" when vendorId is absent.
                orderID.setText("VendorID : " + obj.optString("vendorId", "(Vendor ID)"));
                orderID.setVisibility(View.VISIBLE);
                top2LineDivider.setVisibility(View.VISIBLE);
            }
            String description = obj.optString("description");
            if (!description.equals("")) {
                descriptionTextView.setText(description);
                descriptionTextView.setVisibility(View.VISIBLE);
                topLineDivider.setVisibility(View.VISIBLE);
            } else {
                descriptionTextView.setVisibility(View.GONE);
            }

            // The revenue key is picked from driverClass; any class other than the three named
            // ones reads "uinfo". For example, class "parttime" with driverRevenue
            // {"parttime":120} shows "120.00", while a missing key gives -1 and keeps the line
            // hidden.
            JSONObject driverRevenue = obj.optJSONObject("driverRevenue");
            Log.d(TAG,driverRevenue+"datas");
            rawTotalFareTV.setVisibility(View.GONE);
            if (driverRevenue!=null) {
                rawTotalFareTV.setVisibility(View.GONE);
                if (driverClass.equals("fulltime")) {
                    rawTotalFare = driverRevenue.optDouble("fulltime", -1);
                } else if (driverClass.equals("parttime")) {
                    rawTotalFare = driverRevenue.optDouble("parttime", -1);
                } else if (driverClass.equals("parttimeEntry")) {
                    rawTotalFare = driverRevenue.optDouble("parttimeEntry", -1);
                } else {
                    rawTotalFare = driverRevenue.optDouble("uinfo", -1);
                }
                if (rawTotalFare>-1){
                    // String.format uses the device's default locale, so the decimal separator
                    // follows it.
                    rawTotalFareTV.setText("ค่าบริการเต็ม(พาร์ทไทม์) "
                            + String.format("%.2f", rawTotalFare)
                            + " บาท");
                    rawTotalFareTV.setVisibility(View.VISIBLE);
                }
            }

            // Both fare fields default to -1, so 0 is still shown.
            JSONObject quote = obj.optJSONObject("quote");

            // collectFromCustomer wins over totalFare: {"totalFare":150,"collectFromCustomer":0}
            // shows 0.00. When neither key is present the container keeps its current visibility.
            if (quote != null) {
                Double totalFare = quote.optDouble("totalFare", -1);
                Double collectFromCustomer = quote.optDouble("collectFromCustomer", -1);

                if (collectFromCustomer > -1) {
                    totalFareTV.setText(String.format("%.2f", collectFromCustomer));
                    totalFareContainer.setVisibility(View.VISIBLE);
                } else if (totalFare > -1) {
                    totalFareTV.setText(String.format("%.2f", totalFare));
                    totalFareContainer.setVisibility(View.VISIBLE);
                }

                // The stored distance is divided by 1000 before display, so 2500 shows as 2.50.
                Double totalDistance = quote.optDouble("totalDistance", -1);
                if (totalDistance > -1) {
                    totalDistanceTV.setText("ระยะทางทั้งหมด  " + String.format("%.2f", totalDistance / 1000) + " กิโลเมตร");
                    totalDistanceTV.setVisibility(View.VISIBLE);
                }
            }

            String paymentMethod = obj.optString("paymentMethod");

            if (!paymentMethod.equals("")) {
                // The payment method string is resolved through App.getStringIdentifier, and the
                // resulting id is passed to getString.
                paymentMethodTV.setText(getString(App.getStringIdentifier(this, paymentMethod)));
            }

            JSONObject contact = obj.optJSONObject("contact");

            if (contact != null) {

                String contactName = contact.optString("name");
                // Final so the click listener below can capture it.
                final String contactPhone = contact.optString("telephone");


                contactNameTV.setText(contactName);
                contactPhoneTV.setText(contactPhone);

                callContactBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + contactPhone));
                        startActivity(callIntent);
                    }
                });
            }

            // Clears the rows built by the previous call, since onResume runs many times and would
            // otherwise stack duplicate rows.
            routeContainer.removeAllViews();

            // Becomes true once the first point that is not done has had its buttons set. Later
            // rows skip the button block and keep their buttons as the layout inflates them, so
            // only the earliest unfinished point offers actions.
            Boolean hideButton = false;

            for (int i = 0; i < routes.length(); i++) {
                // Dividers go between rows, never before the first one.
                if (i > 0) {
                    View lineDivider = LayoutInflater.from(this).inflate(
                            R.layout.layout_line_divider, routeContainer, false);
                    routeContainer.addView(lineDivider);
                }
                final int currentIndex = i;
                final JSONObject route = (JSONObject) routes.get(i);

                // Coordinates are read in [longitude, latitude] order: index 0 is lng and index 1
                // is lat.
                final Double lng = route.getJSONObject("loc").getJSONArray("coordinates").getDouble(0);
                final Double lat = route.getJSONObject("loc").getJSONArray("coordinates").getDouble(1);

                // trim removes the joining space when either part is empty.
                String fullAddress = route.optString("detailedAddress") +
                        " " + route.optString("address");

                fullAddress = fullAddress.trim();

                final String name = route.optString("name");
                final String phone = route.optString("telephone");
                Boolean isArrived = route.optBoolean("isArrived", false);
                Boolean isDone = route.optBoolean("isDone", false);



                Log.d(TAG, "isArrived = " + isArrived);
                Log.d(TAG, "isDone = " + isDone);
                Log.d(TAG, "hideButton = " + hideButton);


                // Inflated with attachToRoot false so the row can be filled in before it is added
                // at the end of the loop.
                final View loadedView = LayoutInflater.from(this).inflate(
                        R.layout.layout_route_detail, routeContainer, false);

              //สร้าง row add ทำงาน
                TextView routeIndex = (TextView) loadedView.findViewById(R.id.routeIndex);
                TextView address = (TextView) loadedView.findViewById(R.id.address);
                TextView contactPointName = (TextView) loadedView.findViewById(R.id.contactPointName);
                TextView contactPointPhone = (TextView) loadedView.findViewById(R.id.contactPointPhone);

                ImageView packageImg = (ImageView) loadedView.findViewById(R.id.packageImg);
                ImageView signatureImg = (ImageView) loadedView.findViewById(R.id.signatureImg);

                IconButton callBtn = (IconButton) loadedView.findViewById(R.id.callBtn);
                IconButton navigationBtn = (IconButton) loadedView.findViewById(R.id.navigationBtn);

                TextView routeStatus = (TextView) loadedView.findViewById(R.id.routeStatus);
                TextView dateAtPoint = (TextView) loadedView.findViewById(R.id.dateAtPoint);
                // isDone is checked after isArrived, so a finished point shows the done text even
                // when both flags are true.
                String routeStatusText = "ยังไม่ถึงจุดนี้";

                if (isArrived) {
                    routeStatusText = "ถึงจุดนี้แล้ว รอพบลูกค้า";
                }

                if (isDone) {
                    routeStatusText = "เสร็จแล้ว";
                }

                routeStatus.setText(routeStatusText);

                BootstrapButton arriveBtn = (BootstrapButton) loadedView.findViewById(R.id.arriveBtn);
                BootstrapButton takePhotoBtn = (BootstrapButton) loadedView.findViewById(R.id.takePhotoBtn);
                BootstrapButton signatureBtn = (BootstrapButton) loadedView.findViewById(R.id.signatureBtn);
                leaveBtn = (BootstrapButton) loadedView.findViewById(R.id.leaveBtn);
                BootstrapButton doneBtn = (BootstrapButton) loadedView.findViewById(R.id.doneBtn);
                IconTextView rightArrow = (IconTextView) loadedView.findViewById(R.id.rightArrow);

                // The first point shows the arriveDate time and the last shows the date time; a
                // one-point route matches only the first branch.
                if (currentIndex == 0) {
                    dateAtPoint.setVisibility(View.VISIBLE);
                    dateAtPoint.setText("ถึงก่อน " + arriveDateTimeStr);
                } else if (currentIndex == (routes.length() - 1)) {
                    dateAtPoint.setVisibility(View.VISIBLE);
                    dateAtPoint.setText("ถึงก่อน " + dateTimeStr);
                }


                if (!hideButton) {

                    // A done point shows no action buttons, except the last point while the job
                    // status is not yet done, which keeps its done button so the job can still be
                    // closed.
                    if (isDone) {

                        if ((routes.length() - 1) == currentIndex && !App.isDeliveryDone(status)) {
                            doneBtn.setVisibility(View.VISIBLE);
                        }
                        else {
                            doneBtn.setVisibility(View.GONE);
                        }
                        arriveBtn.setVisibility(View.GONE);
                        takePhotoBtn.setVisibility(View.GONE);
                        signatureBtn.setVisibility(View.GONE);
                        leaveBtn.setVisibility(View.GONE);

                    } else {

                        // An arrived point offers photo and signature as the isPhoto and isSign
                        // preferences allow; the last point gets the done button in place of the
                        // leave button.
                        if (isArrived) {
                            arriveBtn.setVisibility(View.GONE);
                            if (isPhoto) {
                                takePhotoBtn.setVisibility(View.VISIBLE);
                            }
                            if (isSign) {
                                signatureBtn.setVisibility(View.VISIBLE);
                            }
                            if ((routes.length() - 1) == currentIndex) {
                                leaveBtn.setVisibility(View.GONE);
                                doneBtn.setVisibility(View.VISIBLE);
                            } else {
                                leaveBtn.setVisibility(View.VISIBLE);
                                doneBtn.setVisibility(View.GONE);
                            }
                        } else {
                            arriveBtn.setVisibility(View.VISIBLE);
                            takePhotoBtn.setVisibility(View.GONE);
                            signatureBtn.setVisibility(View.GONE);
                            leaveBtn.setVisibility(View.GONE);
                        }

                        // Set only in the not-done branch, so done points before it never stop the
                        // scan.
                        hideButton = true;

                        rightArrow.setVisibility(View.VISIBLE);
                    }
                }

                navigationBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        navigateByGoogleMap(lat, lng);
                    }
                });
                //ปุ่มโทรคุยกับ User
                callBtn.setOnClickListener(new View.OnClickListener() {
                    // Dials the route point's own phone number.
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone));
                        startActivity(callIntent);
                    }
                });

                // Broadcasts STARTWAITING for this point, marks it arrived inside obj, saves the
                // whole job as "Delivering", and calls onResume to redraw with the new flag.
                arriveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("STARTWAITING");
                        intent.putExtra("routeIndex", currentIndex);
                        intent.putExtra("jobId", jobId);

                        LocalBroadcastManager.getInstance(that).sendBroadcast(intent);

                        try {
                            route.put("isArrived", true);

                            db.insertOrUpdateIfExist(jobId, obj.toString(), "Delivering", driverId);

                            onResume();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                //ปุ่มตั้งค่า ถ่ายรูป
                takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no camera app resolves, nothing happens. The point index goes to
                        // preferences because onActivityResult reads it from there to know which
                        // route to update.
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            editor.putInt("photoIndex", currentIndex);
                            editor.commit();
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                        }
                    }
                });
                //ปุ่มลายเซ็น
                signatureBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves the point index for onActivityResult before opening the Signature
                        // activity.
                        editor.putInt("signatureIndex", currentIndex);
                        editor.commit();
                        Intent intent = new Intent(that, Signature.class);
                        startActivityForResult(intent, REQUEST_SIGNATURE);
                    }
                });
                //ปุ่มออกแล้ว
                leaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leave and done share checkBeforeLeave and differ only in the isDelivered
                        // flag.
                        checkBeforeLeave(currentIndex,route,false);
                    }
                });
                //ปุ่มเสร็จจ้า
                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done also marks the whole job delivered.
                        checkBeforeLeave(currentIndex,route,true);
                    }
                });


                routeIndex.setText("จุดส่งที่ " + (i + 1));
                address.setText(fullAddress);

                contactPointName.setText(name);
                contactPointPhone.setText(phone);

                // Proof images show only when their paths are non-empty.
                JSONObject proofOfDelivery = route.optJSONObject("proofOfDelivery");

                if (proofOfDelivery != null) {

                    String packageImgPath = proofOfDelivery.optString("packageImgPath");

                    if (!packageImgPath.equals("")) {

                        Picasso.with(that)
                                .load(API.MEDIA_URL + packageImgPath)
                                .fit().centerCrop()
                                .into(packageImg);

                        packageImg.setVisibility(View.VISIBLE);
                    } else {
                        packageImg.setVisibility(View.GONE);
                    }

                    String signatureImgPath = proofOfDelivery.optString("signatureImgPath");

                    if (!signatureImgPath.equals("")) {
                        Picasso.with(that)
                                .load(API.MEDIA_URL + signatureImgPath)
                                .fit().centerCrop()
                                .into(signatureImg);

                        signatureImg.setVisibility(View.VISIBLE);
                    } else {
                        signatureImg.setVisibility(View.GONE);
                    }
                }

                // Added last, after all of the row's views and listeners are set.
                routeContainer.addView(loadedView);
            }

            Intent intent = new Intent("JOB_START");
            intent.putExtra("_id", jobId);
            intent.putExtra("status", obj.optString("status"));
            LocalBroadcastManager.getInstance(that).sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns when a proof required by preferences is missing; a route with no proofOfDelivery
     * counts as having empty paths. For example, isPhoto true and isSign false with packageImgPath
     * "" warns. Returns true in both cases.
     */
    private boolean checkBeforeLeave(final int currentIndex, final JSONObject route, final boolean isDelivered) {
        Boolean warn = false;

        JSONObject proofOfDelivery = route.optJSONObject("proofOfDelivery");
        // optJSONObject gives null when absent; the empty object lets the optString calls below
        // return "" without a null check.
        if(proofOfDelivery==null)
            proofOfDelivery = new JSONObject();

        String packageImgPath = proofOfDelivery.optString("packageImgPath");
        String signatureImgPath = proofOfDelivery.optString("signatureImgPath");

        if ((isPhoto && packageImgPath.equals(""))
                || (isSign && signatureImgPath.equals(""))
                ) {
            warn = true;
        }
        // do checking
        if (warn) {
            // App.showAlertDialog receives a null first callback and a second that runs
            // performLeave, so leaving happens only through that second choice.
            App.showAlertDialog(this, "แจ่งเตือน", "คุณยังไม่ได้เก็บรูปถ่ายและลายเซ็น", "กลับไปแก้ไข", "จำเป็นต้องไปต่อ",
                    null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            performLeave(currentIndex, route, isDelivered);
                            return false;
                        }
                    });
        } else {
            performLeave(currentIndex, route, isDelivered);
        }

        return true;
    }

    /**
     * Broadcasts STOPWAITING, marks the point done and saves the job as "Delivering". On delivery
     * it also sets status "Delivered", saves again, broadcasts JOB_DONE and opens the job list.
     * The final onResume then reloads the saved record, so the redraw reflects the new status.
     */
    private void performLeave(int currentIndex, JSONObject route, boolean isDelivered) {
        try {
            Intent intent = new Intent("STOPWAITING");
            intent.putExtra("routeIndex", currentIndex);
            intent.putExtra("jobId", jobId);

            LocalBroadcastManager.getInstance(that).sendBroadcast(intent);

            route.put("isDone", true);

            // first update
            db.insertOrUpdateIfExist(jobId, obj.toString(), "Delivering", driverId);
            // The status is changed in obj before the second save so the stored JSON and the
            // status column agree.
            if (isDelivered) {
                obj.put("status", "Delivered");
                db.insertOrUpdateIfExist(jobId, obj.toString(), "Delivered", driverId);

                Intent intent2 = new Intent("JOB_DONE");
                intent2.putExtra("jobId", jobId);
                LocalBroadcastManager.getInstance(that).sendBroadcast(intent2);
                Intent gotoJobListIntent = new Intent(that, JobListActivity.class);
                startActivity(gotoJobListIntent);
            }

            onResume();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes that let onActivityResult tell a camera result from a signature result.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int REQUEST_SIGNATURE = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are cancelled or carry other codes fall through both branches untouched.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            // Without EXTRA_OUTPUT the camera returns only a small thumbnail bitmap in the "data"
            // extra. PNG is lossless, so the quality argument has no effect.
            Bitmap imageBitmap = (Bitmap) data.getExtras().get("data");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte byteArray[] = byteArrayOutputStream.toByteArray();

            // The callback runs after the upload and reads the server path from the message bundle
            // under "remoteFilePath".
            API.upload(this, byteArray, "packageImg.png", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        Bundle bundle = msg.getData();

                        String remoteFilePath = bundle.getString("remoteFilePath");

                        // Reads the index saved when the photo button was pressed; it defaults to
                        // 0 if none was stored.
                        int photoIndex = sharedPref.getInt("photoIndex", 0);

                        JSONObject route = (JSONObject) routes.get(photoIndex);


                        JSONObject proofOfDelivery = route.optJSONObject("proofOfDelivery");


                        Intent intent = new Intent("SET_PACKAGEIMG");
                        intent.putExtra("routeIndex", photoIndex);
                        intent.putExtra("jobId", jobId);
                        intent.putExtra("packageImgPath", remoteFilePath);
                        LocalBroadcastManager.getInstance(that).sendBroadcast(intent);

                        // The proof object is created on first use and stored back on the route,
                        // which lives inside obj, so the save below includes the new path.
                        if(proofOfDelivery == null)
                            proofOfDelivery = new JSONObject();

                        proofOfDelivery.put("packageImgPath", remoteFilePath);
                        route.put("proofOfDelivery", proofOfDelivery);

                        db.insertOrUpdateIfExist(jobId, obj.toString(), "Delivering", driverId);

                        // Redraws by starting this activity again for the same job, with
                        // transitions turned off.
                        Intent intent2 = new Intent(that, JobDetailActivity.class);
                        intent2.putExtra("jobId", jobId);
                        startActivity(intent2);
                        overridePendingTransition(0, 0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });

        } else if (requestCode == REQUEST_SIGNATURE && resultCode == RESULT_OK) {

            // The Signature activity returns PNG bytes under the "BYTEARRAY" extra, which are
            // uploaded unchanged.
            byte byteArray[] = (byte[]) data.getExtras().get("BYTEARRAY");

            API.upload(this, byteArray, "signatureImg.png", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    try {
                        Bundle bundle = msg.getData();
                        String remoteFilePath = bundle.getString("remoteFilePath");
                        // Reads the index saved when the signature button was pressed, defaulting
                        // to 0.
                        int signatureIndex = sharedPref.getInt("signatureIndex", 0);

                        JSONObject route = (JSONObject) routes.get(signatureIndex);

                        JSONObject proofOfDelivery = route.optJSONObject("proofOfDelivery");

                        Intent intent = new Intent("SET_SIGNATUREIMG");
                        intent.putExtra("routeIndex", signatureIndex);
                        intent.putExtra("jobId", jobId);
                        intent.putExtra("signatureImgPath", remoteFilePath);
                        LocalBroadcastManager.getInstance(that).sendBroadcast(intent);

                        if(proofOfDelivery == null)
                            proofOfDelivery = new JSONObject();

                        proofOfDelivery.put("signatureImgPath", remoteFilePath);
                        route.put("proofOfDelivery", proofOfDelivery);

                        db.insertOrUpdateIfExist(jobId, obj.toString(), "Delivering", driverId);

                        // Redraws in place, after the save above, by calling onResume.
                        onResume();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
        }
    }
}
