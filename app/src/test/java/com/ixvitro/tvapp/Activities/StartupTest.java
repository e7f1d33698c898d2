/*
 * Tests how the launcher reaches the main screen: a first-start login, a saved login, and the
 * fallback from the private address to the global one, the P2P tunnel or offline. Each path ends
 * in the connect type stored in ApiConstant.CURRENT_CONNECT_TYPE: 0 for the private address, 1 for
 * the global one, 2 for the tunnel and 4 for offline, as the tests below assert per account.
 * Helpers reset the connect type to -1 and read and write PreferInfo preferences by resource key.
 * They bind a P2PTunnelService instance, and find a shown dialog by searching its views for a
 * text. Tests that change system properties, StubServer.ACCOUNTS or sockets restore them in
 * finally blocks.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.TestSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Account;
import stubs.server.StubServer;

/** Start, log in, restore the saved login and find the terminal: private, global, P2P tunnel, or none. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The host given as ACCESS_IP and seen on requests when the terminal is reached through the
     * tunnel.
     */
    private static final String TUNNEL = "p2plocal.device.tvapp.example:63080";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher activity, past its start delay. */
    private static SplashActivity splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the main looper for 300 ms of queued work after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return splash;
    }

    /** From the launcher on a fresh install to the login screen, then types the account and clicks login. */
    private static LoginActivity logInFromLauncher(String gid, String password) {
        // Reset to -1 so the value asserted later is the one this login chose.
        ApiConstant.CURRENT_CONNECT_TYPE = -1;
        TestSupport.startServer();
        TestSupport.grantStorage();
        // On a fresh install the splash screen goes to LoginActivity.
        Intent next = TestSupport.nextStarted(splash(), 5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.txt_username)).setText(gid);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static void assertMainOpens(Activity from, int connectType) {
        // Waits up to the 30000 limit passed to nextStarted, then checks the type the connection
        // search settled on.
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(from, 30000).getComponent().getClassName());
        assertEquals(connectType, ApiConstant.CURRENT_CONNECT_TYPE);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PreferInfo", 0);
    }

    private String pref(int key) {
        // Keys are string resources, resolved to their names before lookup.
        return prefs().getString(app.getString(key), null);
    }

    private void setPref(int key, String value) {
        // commit writes at once, so the splash screen reads the new value.
        prefs().edit().putString(app.getString(key), value).commit();
    }

    /** Binds P2PTunnelService as the system would, and returns it for destroying. */
    private ServiceController<P2PTunnelService> tunnelService() {
        ServiceController<P2PTunnelService> service = Robolectric.buildService(P2PTunnelService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, P2PTunnelService.class), service.get().onBind(null));
        return service;
    }

    /** Waits for the shown dialog that holds the given text. */
    private static Dialog dialogShowing(String text) {
        // A one-slot array so the lambda can hand back the dialog it found.
        Dialog[] found = new Dialog[1];
        TestSupport.idleUntil("a dialog with " + text, 30000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && holds(d.getWindow().getDecorView(), text)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean holds(View view, String text) {
        // Depth-first: a TextView matches on equal text, and a ViewGroup matches if any descendant
        // does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (holds(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The connection-failure dialog: its offline button opens the main screen offline. */
    private void assertFailureDialogGoesOffline(Activity screen) {
        // The failure text is shown wrapped in parentheses.
        Dialog failure = dialogShowing("(" + app.getString(R.string.msg_login_failure) + ")");
        failure.findViewById(R.id.btn_offline).performClick();
        // Going offline opens the main screen with connect type 4.
        assertMainOpens(screen, 4);
    }

    @Test
    public void firstStartLogsInAtThePrivateAddressAndSavesTheLogin() {
        LoginActivity login = logInFromLauncher("user1", "pass1");

        assertMainOpens(login, 0);
        assertEquals("localhost", ApiConstant.ACCESS_IP);
        assertEquals("true", pref(R.string.sf_key_already_log_in));
        assertEquals("user1", pref(R.string.sf_key_gid));
        assertEquals("pass1", pref(R.string.sf_key_pwd));
        // The saved auth key and session equal the live ApiConstant values.
        assertEquals(ApiConstant.AUTH_KEY, pref(R.string.sf_key_authkey));
        assertEquals(ApiConstant.GTV_SESSION, pref(R.string.sf_key_gtvsession));
    }

    @Test
    public void loginRefusesAnEmptyFieldAndAWrongPassword() {
        LoginActivity login = logInFromLauncher("user1", "");
        // An empty password is refused with a toast.
        assertEquals("Input Error!", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.txt_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        dialogShowing(app.getString(R.string.msg_login_unauthorized));
        // A wrong password shows the unauthorized dialog, leaves type 4 and starts nothing.
        assertEquals(4, ApiConstant.CURRENT_CONNECT_TYPE);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void privateAddressRefusedFallsBackToTheGlobalOne() {
        assertMainOpens(logInFromLauncher("user2", "pass2"), 1);
        assertEquals("localhost", ApiConstant.ACCESS_IP);
        // user2's private address is localhost:9, which is refused, so the global address
        // localhost is used with type 1.
        assertEquals("localhost:9", ApiConstant.PRIVATE_IP);
    }

    @Test
    public void noAddressAnsweringAndNoP2POpensOfflineWithoutSaving() {
        assertMainOpens(logInFromLauncher("user4", "pass4"), 4);
        // Going offline leaves no saved login flag.
        assertNull(pref(R.string.sf_key_already_log_in));
    }

    @Test
    public void bothAddressesRefusedReachTheTerminalThroughTheP2PTunnel() {
        ServiceController<P2PTunnelService> service = tunnelService();
        try {
            assertMainOpens(logInFromLauncher("user3", "pass3"), 2);
            assertEquals(TUNNEL, ApiConstant.ACCESS_IP);
            assertEquals("true", pref(R.string.sf_key_already_log_in));
            // user3's probe request path is built from its regkey10 and was sent through the
            // tunnel host.
            String probe = "/" + StubServer.account("user3").regkey10();
            assertEquals(TUNNEL, StubServer.LAST_REQUESTS.get(probe).get("host"));

            // Removed so the wait below sees a fresh system request.
            StubServer.LAST_REQUESTS.remove("/gapi/v4/System/#get");
            Robolectric.buildActivity(TerminalSystemInfoActivity.class).setup();
            TestSupport.idleUntil("a terminal call", 30000, () -> StubServer.LAST_REQUESTS.containsKey("/gapi/v4/System/#get"));
            // Later terminal calls also go through the tunnel host.
            assertEquals(TUNNEL, StubServer.LAST_REQUESTS.get("/gapi/v4/System/#get").get("host"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void tunnelThatCannotConnectOpensOffline() {
        ServiceController<P2PTunnelService> service = tunnelService();
        // Maps the tunnel device to an address that refuses connections; cleared in finally.
        System.setProperty("p2p.device.IXVT-000333-TVREC", "localhost:9");
        try {
            assertMainOpens(logInFromLauncher("user3", "pass3"), 4);
        } finally {
            System.clearProperty("p2p.device.IXVT-000333-TVREC");
            service.destroy();
        }
    }

    @Test
    public void tunnelWhoseDeviceDropsEveryProbeOpensOfflineFromLoginAndFromTheSavedLogin() throws Exception {
        ServiceController<P2PTunnelService> service = tunnelService();
        // The tunnel connects to this device, which drops every connection it takes.
        ServerSocket device = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts and at once closes each connection. Closing the socket in finally makes accept
        // throw and ends the thread.
        new Thread(() -> {
            try {
                while (true) device.accept().close();
            } catch (IOException closed) {
            }
        }).start();
        try {
            TestSupport.logIn("user3", "pass3"); // saved while the terminal still answers
            ApiConstant.CURRENT_CONNECT_TYPE = -1;
            System.setProperty("p2p.device.IXVT-000333-TVREC", "localhost:" + device.getLocalPort());
            // With a saved login, the splash screen also ends offline.
            assertMainOpens(splash(), 4);

            // Clearing the saved login makes the launcher go to the login screen.
            prefs().edit().clear().commit();
            assertMainOpens(logInFromLauncher("user3", "pass3"), 4);
        } finally {
            System.clearProperty("p2p.device.IXVT-000333-TVREC");
            device.close();
            service.destroy();
        }
    }

    @Test
    public void loginShowsTheFailureDialogWhenTheSessionIsRefused() throws InterruptedException {
        // A copy, so the accounts removed below are put back in finally.
        Map<String, Account> accounts = new LinkedHashMap<>(StubServer.ACCOUNTS);
        // Removed so the loop waits for this test's own login request.
        StubServer.LAST_REQUESTS.remove("/service/Site/Login/issueAuthkey");
        LoginActivity login = logInFromLauncher("user1", "pass1");
        try {
            // Once the login is answered, the session host no longer knows the account.
            while (!StubServer.LAST_REQUESTS.containsKey("/service/Site/Login/issueAuthkey")) Thread.sleep(20);
            StubServer.ACCOUNTS.remove("user1");
            assertFailureDialogGoesOffline(login);
        } finally {
            StubServer.ACCOUNTS.clear();
            StubServer.ACCOUNTS.putAll(accounts);
        }
    }

    @Test
    public void savedLoginStartRestoresTheSessionAndFindsTheTerminal() {
        TestSupport.logIn("user1", "pass1");
        // Kept to prove the splash screen saves a new session.
        String session = pref(R.string.sf_key_gtvsession);
        ApiConstant.CURRENT_CONNECT_TYPE = -1;
        StubServer.LAST_REQUESTS.clear();

        assertMainOpens(splash(), 0);
        assertEquals("localhost", ApiConstant.ACCESS_IP);
        // A saved login is checked with checkAuthkey rather than a fresh login.
        assertTrue(StubServer.LAST_REQUESTS.containsKey("/service/Site/Login/checkAuthkey"));
        assertNotEquals(session, pref(R.string.sf_key_gtvsession));
        assertEquals(ApiConstant.GTV_SESSION, pref(R.string.sf_key_gtvsession));
    }

    @Test
    public void failedAuthKeyCheckLogsInAgainAndOpensTheMainScreenOnce() throws InterruptedException {
        TestSupport.logIn("user1", "pass1");
        // The saved key fails the check, so the splash screen logs in again with the saved gid.
        setPref(R.string.sf_key_authkey, "expired");
        StubServer.LAST_REQUESTS.clear();

        SplashActivity splash = splash();
        assertMainOpens(splash, 0);
        assertEquals("user1", StubServer.LAST_REQUESTS.get("/service/Site/Login/issueAuthkey").get("gid"));
        assertEquals(ApiConstant.AUTH_KEY, pref(R.string.sf_key_authkey));
        assertNotEquals("expired", ApiConstant.AUTH_KEY);
        // For two seconds, idling every 20 ms, no second MainActivity may be started.
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull("a second main screen", shadowOf(splash).getNextStartedActivity());
        }
    }

    @Test
    public void savedLoginStartShowsTheFailureDialogWhenTheSessionOrTheReLoginIsRefused() {
        TestSupport.logIn("user1", "pass1");
        // The saved password no longer matches, so the re-login after a failed session is refused.
        setPref(R.string.sf_key_pwd, "changed");
        SplashActivity splash = splash();
        Dialog failure = dialogShowing("(" + app.getString(R.string.msg_login_failure) + ")");
        // The splash progress bar is hidden while the dialog shows.
        assertEquals(View.GONE, splash.findViewById(R.id.splash_progress).getVisibility());
        failure.findViewById(R.id.txt_login_fail_help).performClick();
        // The dialog's help link opens the login-failure help page.
        assertEquals(Constant.URL_LOGIN_FAIL_HELP, TestSupport.nextStarted(splash, 5000).getDataString());
        failure.findViewById(R.id.btn_offline).performClick();
        assertMainOpens(splash, 4);
        // Dismissed so the dialog search below cannot find this one.
        failure.dismiss();

        // With the key also expired, the unauthorized dialog appears first, then the failure
        // dialog.
        setPref(R.string.sf_key_authkey, "expired");
        splash = splash();
        dialogShowing(app.getString(R.string.msg_login_unauthorized));
        assertFailureDialogGoesOffline(splash);
    }
}
