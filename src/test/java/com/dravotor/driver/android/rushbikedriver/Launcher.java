/*
 * Follows the app's screens from the splash screen and prints each one's visible text to standard
 * output. start() hands the splash activity to follow(). follow() waits until that screen either
 * starts another or shows a dialog, prints it, then builds the started activity from the recorded
 * intent and recurses. The chain ends at the first screen that starts nothing. When the login
 * property is set and the chain stops on the login screen, start() fills and submits the form,
 * then follows on from there.
 */
package com.dravotor.driver.android.rushbikedriver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: the stub backend with its sample data, then SplashScreenActivity, following the
 * screens it opens. With -Dlogin=user:password it signs in on the login screen as a driver would.
 * Run: mvn -q test -Dtest=Launcher [-Dlogin=somchai:pass1234]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher extends Harness {

    @Test
    public void start() throws Exception {
        Activity activity = follow(Robolectric.setupActivity(SplashScreenActivity.class));
        // The value is split at each ":" and only the first two pieces are used. A password
        // containing ":" is therefore cut short, and a value with no colon makes the [1] lookup
        // throw.
        String login = System.getProperty("login");
        if (activity instanceof LoginActivity && login != null) {
            ((EditText) activity.findViewById(R.id.username)).setText(login.split(":")[0]);
            ((EditText) activity.findViewById(R.id.password)).setText(login.split(":")[1]);
            activity.findViewById(R.id.loginButton).performClick();
            follow(activity);
        }
    }

    /** Waits until the screen opens another or shows a dialog, prints it, and returns the screen in front. */
    private Activity follow(final Activity activity) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        print(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return activity;
        }
        // Robolectric only records started intents without launching them. So the next screen is
        // built from the intent's class name and set up with that same intent, which lets its
        // extras reach it.
        final Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // The new screen counts as open once it is not finishing and its decor view has children.
        // A screen that finishes at once is never returned.
        waitFor(() -> false == opened.isFinishing() && ((ViewGroup) opened.getWindow().getDecorView()).getChildCount() > 0);
        if (opened instanceof JobListActivity) {
            // The job list draws its rows only after loading, so printing before that would show
            // an empty list.
            waitFor(() -> ((ViewGroup) opened.findViewById(R.id.jobList)).getChildCount() > 0);
        }
        // Recursion goes one level per screen opened, and ends when a screen starts nothing.
        return follow(opened);
    }

    private static void print(Activity activity) {
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView(), "   ");
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("== Dialog:");
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "   ");
        }
    }

    private static void printTexts(View view, String indent) {
        // A hidden view is skipped along with its whole subtree, so text on closed menus or gone
        // layouts is not printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become " | " so each text stays on one output line. Every level uses the
            // same indent, so the output is flat.
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
