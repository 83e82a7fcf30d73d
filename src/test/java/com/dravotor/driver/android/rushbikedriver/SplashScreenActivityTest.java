package com.dravotor.driver.android.rushbikedriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest extends Harness {

    @Test
    public void launchWithoutTokenGoesToLogin() throws Exception {
        final SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("available", prefs().getString("status", null));
    }
}
