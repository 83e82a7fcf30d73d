/*
 * Registers the icon fonts when the process starts and gives the screens static helpers for
 * dialogs, toasts, the GPS check, job-status words and string lookups by name.
 */
package com.dravotor.driver.android.rushbikedriver;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * The application: sets up the icon fonts, and holds the helpers that the screens share.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once per process, before any screen draws a FontAwesome or bootstrap icon.
        Iconify.with(new FontAwesomeModule());
        TypefaceProvider.registerDefaultIconSets();
    }

    /**
     * Shows a dialog; a null button text leaves that button out. The pressed button's callback,
     * when there is one, runs after the dialog closes.
     */
    public static void showAlertDialog(Context context, String title, String message, String negativeText, String positiveText,
                                       Handler.Callback negativeCallback, Handler.Callback positiveCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        // Each button is added only when its text is given, so a dialog can have one button, both
        // or none; the GPS alert uses only the positive one.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, dialogListener(negativeCallback));
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, dialogListener(positiveCallback));
        }
        builder.show();
    }

    private static DialogInterface.OnClickListener dialogListener(final Handler.Callback callback) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // With a null callback the button still works and only closes the dialog; a given
                // callback receives a fresh, empty Message.
                if (callback != null) {
                    callback.handleMessage(new Message());
                }
            }
        };
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isGPSEnable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network-only location counts as off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void showGPSNotEnableAlertDialog(final Context context) {
        // The dialog has only a positive button, which opens the system location settings.
        showAlertDialog(context, "GPS ปิดอยู่", "กรุณาเปิด GPS เพื่อใช้งานแอปพลิเคชัน", null, "ตั้งค่า GPS", null, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                return false;
            }
        });
    }

    /**
     * The Thai word for a job status; a status without one is shown as it is.
     */
    public static String statusInThai(String status) {
        // Putting the literal first keeps a null status from throwing; a null falls through every
        // branch and comes back as null.
        if ("Assigned".equals(status)) {
            return "ได้รับมอบหมาย";
        } else if ("Delivering".equals(status)) {
            return "กำลังจัดส่ง";
        } else if ("Delivered".equals(status)) {
            return "ส่งแล้ว";
        } else if ("Completed".equals(status)) {
            return "เสร็จสมบูรณ์";
        } else if ("Cancelled".equals(status)) {
            return "ยกเลิก";
        }
        // For example, "Returned" has no entry and is returned unchanged, as the tests check.
        return status;
    }

    /**
     * Delivered, Completed and Cancelled are the finished statuses, as in the job list.
     */
    public static boolean isDeliveryDone(String status) {
        // A null or any other status, such as "Assigned" or "Delivering", counts as not done.
        return "Delivered".equals(status) || "Completed".equals(status) || "Cancelled".equals(status);
    }

    public static int getStringIdentifier(Context context, String name) {
        // Looks the name up among the package's string resources; a name with no matching resource
        // yields 0.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
