/*
 * Builds the launcher activity in Robolectric and runs its delayed step, then checks that it hands
 * off to the login activity and finishes itself.
 */
package com.ixvitro.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ixvitro.tvapp.Activities.LoginActivity;
import com.ixvitro.tvapp.Activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity on a fresh install leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallGoesFromSplashToLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Runs main-looper tasks due within 300 ms of virtual time. If the splash schedules its
        // next step any later, no activity has started yet and the checks below fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building the login activity from that same intent shows the hand-off intent alone is
        // enough for it to set up without throwing.
        Robolectric.buildActivity(LoginActivity.class, next).setup();
    }
}
