package com.ixvitro.tvapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixvitro.tvapp.Activities.LoginActivity;
import com.ixvitro.tvapp.Activities.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/** What the screen tests share: the stand-in server, waiting on the main looper, and logging in as the app does. */
public class TestSupport {

    public static void startServer() {
        StubServer.startOnce();
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity started from the application context or from the given activity, waiting for it. */
    public static Intent nextStarted(Activity from, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        idleUntil("a started activity", timeoutMs, () -> {
            found[0] = shadowOf(app).getNextStartedActivity();
            if (found[0] == null && from != null) {
                found[0] = shadowOf(from).getNextStartedActivity();
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Logs in on the login screen with the given account, and returns the intent it starts (MainActivity). */
    public static Intent logIn(String gid, String password) {
        startServer();
        grantStorage();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(gid);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        Intent main = nextStarted(login, 30000);
        assertNotNull(main);
        return main;
    }

    /** Logs in and opens the main screen as the app does. */
    public static ActivityController<MainActivity> openMain(String gid, String password) {
        return Robolectric.buildActivity(MainActivity.class, logIn(gid, password)).setup();
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
