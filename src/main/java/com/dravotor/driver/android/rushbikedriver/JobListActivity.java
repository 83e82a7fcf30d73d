/*
 * The driver's main screen. It lists the driver's own jobs, which are stored as JSON strings in
 * the local SQLite helper, and a left sliding menu switches the list between current jobs,
 * finished jobs and a credit view. On each resume it broadcasts a pause event and checks GPS. It
 * then refreshes the user profile and a batch update through chained API callbacks, after which
 * resume() restarts AppService, schedules it on a 20-minute alarm and redraws the list. A switch
 * stores the driver's busy state and broadcasts it. The profile photo is taken or picked, cropped
 * square, uploaded, and shown again through a "CHANGE_DRIVER_PHOTO" local broadcast.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JobListActivity extends Activity {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Job JSON strings from MySQLiteHelper.getAllJob(). fetchJobListToUI replaces the whole list
	 * on each call.
	 */
	ArrayList<String> jobList = new ArrayList<String>();
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
    /**
     * The view flags set by the menu. currClick true, or both flags false, selects current jobs.
     * finClick true with currClick false selects history.
     */
    private boolean finClick = false;
    private boolean currClick = false;
    private boolean creditClick = false;
    /**
     * The activity reference used inside anonymous listeners and callbacks, where `this` would
     * mean the inner object.
     */
    private Context that = this;
    private TextView isBusyTextView;
    
    /**
     * JSON objects parsed during the last fetch. getJobById searches only this list, so it must be
     * refilled before rows are drawn.
     */
    private ArrayList<JSONObject> showJobIdList = new ArrayList<JSONObject>();
    private String status;
    private String creditHistories;
    public SlidingMenu slidingMenu;
	/**
	 * Path of the file the camera writes into. It is also saved in prefs under
	 * "mCurrentPhotoPath", and onActivityResult reads it from there rather than from this field.
	 */
	String mCurrentPhotoPath;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_OPEN_GALLERY = 2;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Records in AppService's static field that the job list is the screen now shown.
		AppService.onScreen = "jobList";
		// Every method keeps its state in the private "login" prefs file through this one shared
		// editor. Changes reach the file only after commit().
		sharedPref = getSharedPreferences("login", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		setContentView(R.layout.activity_job_list);
		
		// slide menu
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Swipes do not open the menu. It opens only through toggle(), from the home button or
        // after a menu item is clicked.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setMenu(R.layout.menu);
        // One listener serves all three menu items. Credit sets creditClick and draws the credit
        // view. Any other item sets the flags from the clicked id and redraws the jobs; for
        // example, History gives setVar(false, true). The menu is closed after either case.
        OnClickListener menuListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.menuCredit) {
                    setVarCredit(true);
                    creditToUi();
                } else {
                    setVar(v.getId() == R.id.menuCurrentJob, v.getId() == R.id.menuHistory);
                    fetchJobListToUI();
                }
                slidingMenu.toggle();
            }
        };
        findViewById(R.id.menuCurrentJob).setOnClickListener(menuListener);
        findViewById(R.id.menuHistory).setOnClickListener(menuListener);
        findViewById(R.id.menuCredit).setOnClickListener(menuListener);
        Switch receiveJobSwitch = (Switch) findViewById(R.id.receiveJobSwitch);
        // The switch shows "accepting jobs", the inverse of the stored "isBusy", which defaults to
        // false so a new login starts switched on. It is set before the listener is attached, so
        // the initial state sends no broadcast.
        receiveJobSwitch.setChecked(!sharedPref.getBoolean("isBusy", false));
        receiveJobSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sendIsReceiveJobMsg(isChecked);
            }
        });
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(driverPhotoReceiver, new IntentFilter("CHANGE_DRIVER_PHOTO"));
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View newView = inflater.inflate(R.layout.row, null);
		
		isBusyTextView = (TextView) findViewById(R.id.isBusyTextView);
		
	}
	
	/**
	 * Shows pref "driverImgPath" as the menu's photo.
	 */
	private BroadcastReceiver driverPhotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The stored relative path is appended to API.MEDIA_URL. fit().centerCrop() scales the
			// image to fill the ImageView's measured size.
			Picasso.with(that).load(API.MEDIA_URL + sharedPref.getString("driverImgPath", ""))
					.fit().centerCrop().into((ImageView) findViewById(R.id.driverImg));
		}
	};

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy() keeps the local broadcast manager from holding
		// this destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(driverPhotoReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_job_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The home/up arrow opens or closes the sliding menu instead of navigating up.
			case android.R.id.home:
				slidingMenu.toggle();
				break;
			case R.id.action_contact_callcenter:
		        // ACTION_CALL dials straight away without a confirmation step, which requires the
		        // CALL_PHONE permission.
		        Intent callIntent = new Intent(Intent.ACTION_CALL);
		        callIntent.setData(Uri.parse("tel:" + "0812345678"));
		        startActivity(callIntent);
				break;				
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
// "JOB_PAUSE" is broadcast on every resume, before any network call is made.
Intent intent = new Intent("JOB_PAUSE");
LocalBroadcastManager.getInstance(that).sendBroadcast(intent);
        editor.putString("status", "available");
		
		// With GPS off, only the alert is shown and nothing is refreshed on this resume.
		if (!App.isGPSEnable(this)) {
			App.showGPSNotEnableAlertDialog(this);
		} else {
			// The callbacks are chained: the profile is stored, the photo broadcast is sent, the
			// batch update runs, and only then does resume() redraw the list. The list therefore
			// waits for both requests.
			API.getUserProfileAndStore(that, new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						
						Intent intent = new Intent("CHANGE_DRIVER_PHOTO");
				        
				        LocalBroadcastManager.getInstance(that).sendBroadcast(intent);
						
						API.getBatchUpdate(that, new Handler.Callback() {
							
							@Override
							public boolean handleMessage(Message msg) {	
								
								// Batch update done, refresh the content
								
		        				resume();
								
								return false;
							}
						});
						
						return false;
							
					}
				});
		}
	}
	
	/**
	 * "offline" is written only by logout. When it is found here, it is switched back to
	 * "available" and committed before the service starts.
	 */
	public void resume() {
		status = sharedPref.getString("status", "available");
        Log.d(TAG, "Status="+status);
        if (status.equals("offline")) {
            status = "available";
            editor.putString("status", "available");
            editor.commit();
        } 
		
        Intent intent = new Intent(this, AppService.class);
        startService(intent);
        
        Intent i= new Intent(this, AppService.class);
        i.putExtra("fromAlarm", true);
        // Request code 0 with an equal intent yields a matching PendingIntent, so cancel() drops
        // any earlier alarm and prevents duplicates. The interval is 1000*60*20 = 1,200,000 ms,
        // which is 20 minutes, and the first run is due immediately.
        PendingIntent pintent = PendingIntent.getService(this, 0, i, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000*60*20, pintent);

        TextView tv = (TextView) findViewById(R.id.jobListTitle);
        tv.setVisibility(View.VISIBLE);
        // The redraw uses the current flags, so returning to this screen keeps the view last
        // chosen from the menu.
        fetchJobListToUI();
        
        updateIsBusyTextView();
	}
	
    /**
     * The photo flow runs in three steps. A camera result crops its own file in place to a square.
     * A gallery pick crops into the cache file "cropped". A crop result of any code goes to
     * handleCrop, so crop errors reach the user.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "requestCode"+requestCode+" resultCode"+resultCode+" data"+data);
    	if(requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
			// createImageFile saved this path before the camera started; the camera's result
			// intent carries no image here.
			mCurrentPhotoPath = sharedPref.getString("mCurrentPhotoPath", "");
			File f = new File(mCurrentPhotoPath);
            Uri targetUri = Uri.fromFile(f);
	        // The source and destination are the same URI, so the cropped image overwrites the
	        // camera file.
	        Crop.of(targetUri, targetUri).asSquare().start(this);
		}

        else if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).asSquare().start(this);
        }
        else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, data);
        }

    }
	
    /**
     * Sets only the two job-list flags; creditClick keeps its previous value.
     */
    public void setVar(boolean currClick, boolean finClick){
    	this.currClick = currClick;
        this.finClick = finClick;
    }
    
    public void setVarCredit(boolean creditClick){
    	this.creditClick = creditClick;
    	Log.e(TAG, "set var curr "+ creditClick);
    }

    /**
     * Decodes the cropped image and scales it to 500x500. It then encodes it as PNG, where the
     * quality argument has no effect, and uploads the bytes. The server's "remoteFilePath" is
     * stored as "driverImgPath" and broadcast so driverPhotoReceiver reloads the menu photo.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
        	Uri targetUri = Crop.getOutput(result);
            Bitmap profileImg = null;
        
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			try {
				InputStream in = getContentResolver().openInputStream(targetUri);
				// The scaling ignores aspect ratio, but the crop was forced to a square, so the
				// image is not stretched.
				profileImg = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in, null, options), 500, 500, false);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		
	       ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	       profileImg.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
	       byte[] byteArray = byteArrayOutputStream.toByteArray();
        	API.uploadProfileImage(this, byteArray, new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					
					String driverImgPath = msg.getData().getString("remoteFilePath");
					editor.putString("driverImgPath", driverImgPath);
					editor.commit();
					
					Intent intent = new Intent("CHANGE_DRIVER_PHOTO");
			        
			        LocalBroadcastManager.getInstance(that).sendBroadcast(intent);
					
					return false;
				}
			});
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop.RESULT_ERROR shows the crop library's message. A cancelled crop falls through
            // and does nothing.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


	/**
	 * Works in two passes. The first parses every stored job and collects the numeric ids of this
	 * driver's jobs that match the chosen view. The ids are sorted high to low, and the second
	 * pass draws one row per id in that order.
	 */
	public void fetchJobListToUI() {
        Log.e(TAG, "fetch job list to UI" + currClick + " "+ finClick);
        Log.d(TAG, "fetchJobListToUI");
		// The driver's "_id" from prefs is compared with each job's driver.acct.
		String driverId = sharedPref.getString("_id", null);
		MySQLiteHelper sqLiteHelper = new MySQLiteHelper(this);
		
		//Clear all arrayList
		jobList.clear();
		showJobIdList.clear();
		
		jobList = sqLiteHelper.getAllJob();

		LinearLayout jobView = (LinearLayout) findViewById(R.id.jobList);
		TextView tv = (TextView) findViewById(R.id.jobListTitle);
		jobView.setVisibility(LinearLayout.VISIBLE);
		
		ScrollView jobScrollView = (ScrollView) findViewById(R.id.jobScrollView);
		RelativeLayout noJobLayout = (RelativeLayout) findViewById(R.id.noJobLayout);
		noJobLayout.setVisibility(View.GONE);
		
        // The current-jobs title is shown when currClick is set or neither flag is set. The
        // history title is shown when only finClick is set.
        if(currClick || (!currClick && !finClick)){
    		tv.setVisibility(TextView.VISIBLE);
    		tv.setText(getString(R.string.jobList));
        } else if(finClick) {
            tv.setText(getString(R.string.jobDone));
        } 
		
		boolean noAssignedJob = true;
		boolean noHistory = true;
		ArrayList<Integer> idList = new ArrayList<Integer>();
		for(int i=0; i<jobList.size(); i++) {
			JSONObject job = null;
			try {
				job = new JSONObject(jobList.get(i));
				showJobIdList.add(job);
				// Only jobs whose driver.acct equals the logged-in driver's "_id" are counted or
				// listed.
				if(job.optJSONObject("driver")!=null && (job.optJSONObject("driver").optString("acct")!=null && job.optJSONObject("driver").optString("acct").equals(driverId))) {
					boolean isFinish = false;
					
		            // "Delivered", "Completed" and "Cancelled" count as finished. Any other
		            // status, including a missing one, counts as unfinished.
		            if(job.optString("status", "").equals("Delivered") 
		            		|| job.optString("status", "").equals("Completed") 
		            		|| job.optString("status", "").equals("Cancelled")){
		            	isFinish = true;
		            	noHistory = false;
		            } else {
		            	noAssignedJob = false;
		            }
		            // The history view keeps finished jobs and every other view keeps unfinished
		            // ones. For example, a "Delivered" job is collected only when finClick is true
		            // and currClick is false.
		            if((!currClick && finClick) ? isFinish : !isFinish){
		            	idList.add(Integer.parseInt(job.optString("id")));
		            }
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
         
		}
		// Highest id first; for example, ids [12, 40, 7] become [40, 12, 7].
		Collections.sort(idList, Collections.reverseOrder());
		
		Log.e(TAG, "Sort "+idList);
		for(int i=0; i<idList.size(); i++) {
			try {
				// Returns the first parsed job with this id, from the objects collected in the
				// first pass.
				JSONObject job = getJobById(idList.get(i));
				if(job.getJSONObject("driver").getString("acct").equals(driverId)) {
					jobScrollView.setVisibility(LinearLayout.VISIBLE);
					
					// Old rows are cleared only when the first row is drawn. If no id matched, the
					// old rows stay, but the empty-state checks below then hide the scroll view.
					if(i==0)
						jobView.removeAllViews();
					boolean isFinish = false;
					
		            if(job.optString("status", "").equals("Delivered") 
		            		|| job.optString("status", "").equals("Completed") 
		            		|| job.optString("status", "").equals("Cancelled")){
		            	isFinish = true;
		            	noHistory = false;
		            	jobScrollView.setVisibility(ScrollView.VISIBLE);
		            } else {
		            	jobScrollView.setVisibility(ScrollView.VISIBLE);
		            	noAssignedJob = false;
		            }

		            // History view shows finished jobs only, otherwise only unfinished jobs are shown
		            if((!currClick && finClick) ? isFinish : !isFinish){
		            	// Each row is a horizontal layout holding the job text and a ">" marker. A
		            	// separate grey separator view is added to the list after it.
		            	LinearLayout li_j = new LinearLayout(this);
				    	li_j.setOrientation(LinearLayout.HORIZONTAL);
				    	LinearLayout.LayoutParams lij_lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				    	lij_lp.gravity = Gravity.CENTER_HORIZONTAL;
				    	lij_lp.setMargins(15, 0, 0, 0);
		    	    	li_j.setLayoutParams(lij_lp);
		    	    	jobView.addView(li_j);
						
						String id = job.optString("id");
						final String _id = job.optString("_id");
						String name = job.optString("name", getString(R.string.unname));
						// The drop-point count is the length of the "routes" array. The distance
						// is quote.totalDistance divided by 1000; for example, 5250 becomes 5.25
						// and is printed as "5.25".
						int dropPoint = job.optJSONArray("routes").length();
						double distance = job.optJSONObject("quote").optDouble("totalDistance") / 1000.0;

						TextView jobIDText = new TextView(this);
						LinearLayout.LayoutParams jobID_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT
								,LayoutParams.WRAP_CONTENT);
		    	    	jobIDText.setLayoutParams(jobID_lp);
		    	    	jobIDText.setTextAppearance(this, android.R.style.TextAppearance_Holo_Medium);
		    	    	// The row text shows "#" plus the job id, the name (or R.string.unname
		    	    	// when none is set), and then the drop-point count and distance.
		    	    	jobIDText.setText("#"+id+
		    	    			"\n"+name+
		    	    			"\nจุดส่ง "+dropPoint+" จุด"+
		    	    			" เป็นระยะทาง "+ String.format("%.2f", distance)+" กิโลเมตร");
				    	
		    	    	li_j.addView(jobIDText);
		    	    	
				        //see detail icon
						TextView seeDetail = new TextView(this);
						LinearLayout.LayoutParams detail_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						// Uses an end margin through the compat helper, so the marker keeps its
						// gap in right-to-left layouts.
						MarginLayoutParamsCompat.setMarginEnd(detail_lp, 30);
						seeDetail.setLayoutParams(detail_lp);
						seeDetail.setText("\n" + ">");
						seeDetail.setTextSize(18);
						seeDetail.setTextColor(Color.parseColor("#cdcdcd"));
						seeDetail.setGravity(Gravity.RIGHT);
				    	li_j.addView(seeDetail);
				    	
				        //separator line
						RelativeLayout view = new RelativeLayout(this);
						// The separator is a 2-pixel-high full-width grey bar with small margins.
						LinearLayout.LayoutParams l_lp = new LinearLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, 2);
						l_lp.setMargins(18, 11, 18, 8);
		    	    	view.setLayoutParams(l_lp);
		    	    	view.setBackgroundColor(Color.parseColor("#ababab"));
				    	jobView.addView(view);

						li_j.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent gotoJobDetailIntent = new Intent(that, JobDetailActivity.class);
								// The string "_id", not the numeric "id" used for sorting, is
								// passed to JobDetailActivity as "jobId".
								gotoJobDetailIntent.putExtra("jobId", _id);
				    	    	startActivity(gotoJobDetailIntent);
							}
						});
	    	    	
		            }
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		
		// The empty-state messages cover two cases: the current view with no unfinished own job,
		// and the history view with no finished own job. Each hides the scroll view and shows the
		// matching message.
		if(noAssignedJob && (currClick || (!currClick && !finClick))) {
			jobScrollView.setVisibility(ScrollView.GONE);
			TextView noJobText = (TextView) findViewById(R.id.noJob);
			noJobText.setText(getString(R.string.noAssignedJob));
			noJobLayout.setVisibility(View.VISIBLE);
		}
		if(noHistory && finClick) {
			jobScrollView.setVisibility(ScrollView.GONE);
			TextView noJobText = (TextView) findViewById(R.id.noJob);
			noJobText.setText(getString(R.string.noHistory));
			noJobLayout.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Switches the screen to the credit view: sets its title, hides the job list layout, and reads
     * the raw "creditHistories" string from prefs.
     */
    public void creditToUi(){
    	creditHistories = sharedPref.getString("creditHistories", "");
    	ArrayList<String> creditList = new ArrayList<String>(); 
	
		LinearLayout jobView = (LinearLayout) findViewById(R.id.jobList);
		TextView tv = (TextView) findViewById(R.id.jobListTitle);
		tv.setText("เครดิต");
		jobView.setVisibility(LinearLayout.GONE);

        Log.d(TAG, "creditToUi");
        
        if(creditHistories.length()>0){
        	for(int i=0; i<creditHistories.length(); i++){
        		Log.d(TAG, i +"");
        	}
        }
        
    }
   
	/**
	 * A linear search that parses each stored "id" as an int. It returns null when no job matches,
	 * including when the list is empty.
	 */
	private JSONObject getJobById(int jobId) {
		JSONObject result = null;
		for (int i = 0; i < showJobIdList.size(); i++) {
			JSONObject temp = showJobIdList.get(i);
			int id = Integer.parseInt(temp.optString("id"));
			if (jobId == id) {
				result =  temp;
				break;
			} else 
				result = null;
		}
		return result;
	}
	
	/**
	 * Stores "isBusy" as the inverse of the switch, commits it and updates the label. It then
	 * broadcasts "SUBMIT_NOW" with arg 3 when the switch is turned on or arg 2 when it is turned
	 * off; logout sends arg 1.
	 */
	public void sendIsReceiveJobMsg(boolean isChecked) {
		Log.d(TAG, isChecked+"");
		Boolean isBusy = !isChecked;
		editor.putBoolean("isBusy", isBusy);
		editor.commit();
		
		updateIsBusyTextView();
		
		Intent intent = new Intent("SUBMIT_NOW");
		if(isChecked) {
			Toast.makeText(getApplicationContext(), getString(R.string.available), Toast.LENGTH_SHORT).show();
			intent.putExtra("arg", 3);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.busy), Toast.LENGTH_SHORT).show();
			intent.putExtra("arg", 2);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * The label is red while busy and dark green while accepting jobs, following the committed
	 * "isBusy" value.
	 */
	private void updateIsBusyTextView() {
		if(sharedPref.getBoolean("isBusy", false)) {
			isBusyTextView.setText(getString(R.string.isBusyTextViewTrue));
			isBusyTextView.setBackgroundColor(Color.RED);
		} else {
			isBusyTextView.setText(getString(R.string.isBusyTextViewFalse));
			isBusyTextView.setBackgroundColor(Color.parseColor("#006400"));
		}
	}
	
	/**
	 * Status "offline" is committed and "SUBMIT_NOW" with arg 1 is broadcast before the token is
	 * removed from prefs. The local job table is then dropped. CLEAR_TASK with NEW_TASK empties
	 * the back stack, so Back cannot return here after logout. showLogOutPopUp calls this with
	 * null.
	 */
	public void onLogoutButtonClicked(View v) {
		editor.putString("status", "offline");
        editor.commit();

    	Intent intent = new Intent("SUBMIT_NOW");
    	intent.putExtra("arg", 1);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    	
    	//remove token
    	editor.remove("token");
    	editor.remove("timestamp");
    	editor.putBoolean("autoLogin", false);
    	editor.commit();
    	
    	MySQLiteHelper db = new MySQLiteHelper(getBaseContext());
    	db.dropTable();
    	
        Intent gotoLoginIntent = new Intent(this, LoginActivity.class);
        gotoLoginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(gotoLoginIntent);
		
    }
	
	/**
	 * Logs out only after the driver confirms; "no" just closes the dialog.
	 */
	public void showLogOutPopUp(View view) {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
	    .setTitle(getString(R.string.log_out))
	    .setMessage(getString(R.string.log_out_msg))
	    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	onLogoutButtonClicked(null);
	        }})
	     .setNegativeButton(getString(R.string.no), null).show();
	}
	
	/**
	 * Adds the camera-options panel as its own window through WindowManager.addView rather than as
	 * a dialog. Each of its three buttons removes that window before acting.
	 */
	public void openCameraOptionAlert(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View myView = layoutInflater.inflate(R.layout.layout_camera_options, null);
	    myView.setVisibility(View.GONE);
	
	    // TYPE_APPLICATION puts the panel above this activity, with no overlay permission needed.
	    // NOT_TOUCH_MODAL lets touches outside the panel reach the windows behind it.
	    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	        WindowManager.LayoutParams.MATCH_PARENT, 
	        WindowManager.LayoutParams.MATCH_PARENT,
	        WindowManager.LayoutParams.TYPE_APPLICATION,
	        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
	        , PixelFormat.TRANSLUCENT);

	    final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    
	    myView.setVisibility(View.VISIBLE);
	
	    // WindowManager.addView accepts only a view that has no parent, so any existing parent is
	    // detached first.
	    ViewGroup parent = (ViewGroup)myView.getParent();
	
	    if(parent!=null) {
	            parent.removeView(myView);
	    }
	    wm.addView(myView, params);
	    Button take_photo = (Button) myView.findViewById(R.id.take_photo);
	    take_photo.setOnClickListener(new OnClickListener() {
	        public void onClick(final View v) {
	                // Every button removes the overlay from the WindowManager itself. Otherwise it
	                // would stay on screen over this activity.
	                myView.setVisibility(View.GONE);
	                wm.removeView(myView);
	                Log.e(TAG, "take photo");
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				    // Ensure that there's a camera activity to handle the intent
				    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				        // Create the File where the photo should go
				        File photoFile = null;
				        try {
				            photoFile = createImageFile();
				        } catch (IOException ex) {
				            // Error occurred while creating the File
				            ex.printStackTrace();
				        }
				        // Continue only if the File was successfully created
				        if (photoFile != null) {
				            // EXTRA_OUTPUT makes the camera write the full image into this file,
				            // which onActivityResult locates through the saved prefs path.
				            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
				        }
				    }
	        }
	     });

	    Button from_gallery = (Button) myView.findViewById(R.id.from_gallery);
	    from_gallery.setOnClickListener(new OnClickListener() {
	      public void onClick(final View v) {
	          myView.setVisibility(View.GONE);
	          wm.removeView(myView);
		      // Opens the crop library's image picker. Its result arrives in onActivityResult
		      // under Crop.REQUEST_PICK.
		      Crop.pickImage(JobListActivity.this, Crop.REQUEST_PICK);
	      }
	    });

	    Button close = (Button) myView.findViewById(R.id.close_photo);
	    close.setOnClickListener(new OnClickListener() {
	      public void onClick(final View v) {
	            myView.setVisibility(View.GONE);
	            wm.removeView(myView);
	      }
	    });
	}
	
	/**
	 * Creates a uniquely named temp file in the public Pictures directory. Its name is "JPEG_", a
	 * yyyyMMdd_HHmmss timestamp, an underscore, digits chosen by createTempFile, and ".jpg". The
	 * path is committed to prefs before the camera starts, so the result handler can find the
	 * file.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(
	            Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	
	    mCurrentPhotoPath = image.getAbsolutePath();
	    editor.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	    editor.commit();
	    Log.e(TAG, "bitmap name"+imageFileName + "path"+ mCurrentPhotoPath); 
	    return image;
	}
	
	/**
	 * Asks the media scanner to index the saved camera file, so it appears in the gallery. Nothing
	 * is sent when no path is stored.
	 */
	private void addPicToAndroidGallery() {
		if(!sharedPref.getString("mCurrentPhotoPath", "").equals("")){
		    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    File f = new File(sharedPref.getString("mCurrentPhotoPath", ""));
		    Uri contentUri = Uri.fromFile(f);
		    mediaScanIntent.setData(contentUri);
		    this.sendBroadcast(mediaScanIntent);
		}
	}

}
