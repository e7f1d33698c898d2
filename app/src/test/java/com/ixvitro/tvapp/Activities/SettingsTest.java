/*
 * Tests the app, user and terminal settings screens. Most are opened by clicking a menu item on
 * MainActivity and building the intent it started. Each test clicks a view and checks what the
 * screen started next: an ACTION_VIEW intent with a Constant URL for web pages, or a component
 * class for other screens. The app settings tests also check the saved login flag in PreferInfo
 * and the Splash restart. They check whether P2PTunnelService is stopped, depending on how the
 * account connects.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The app, user and terminal settings screens, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Robolectric application, used for preferences, string resources and the shadow that
     * records started and stopped services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        // Logs in and opens MainActivity, clicks the menu item, then builds the started screen
        // from that exact intent.
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        shadowOf(main).clickMenuItem(item);
        Intent intent = TestSupport.nextStarted(main, 5000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks the view and returns what it started. */
    private static Intent click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return TestSupport.nextStarted(screen, 5000);
    }

    private static void assertOpensPage(Activity screen, int id, String url) {
        Intent browser = click(screen, id);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    private static void assertOpensScreen(Activity screen, int id, Class<?> next) {
        assertEquals(next.getName(), click(screen, id).getComponent().getClassName());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void appSettingsShowTheConnectionAndOfferHelpLogoutAndReconnect() {
        AppConfigActivity config = openFromMenu(R.id.action_app_settings, AppConfigActivity.class);

        // The version, the logged-in gid and the connection are shown as plain text.
        assertEquals("1.0", text(config, R.id.txt_config_version));
        assertEquals("user1", text(config, R.id.txt_config_gid));
        // The connection line is ACCESS_IP, then a new line with the first entry of
        // terminal_connect for user1.
        assertEquals("localhost\n" + app.getResources().getStringArray(R.array.terminal_connect)[0],
                text(config, R.id.txt_config_connect_type));

        assertOpensPage(config, R.id.txt_config_btn_help, Constant.URL_APP_HELP);

        // The preference key is written out literally, and its value is stored as the string
        // "true" or "false".
        String loggedIn = "sf_key_already_log_in";
        assertEquals("true", app.getSharedPreferences("PreferInfo", 0).getString(loggedIn, null));
        // Logging out opens LoginActivity and sets the saved flag to "false".
        assertOpensScreen(config, R.id.txt_config_btn_logout, LoginActivity.class);
        assertEquals("false", app.getSharedPreferences("PreferInfo", 0).getString(loggedIn, null));

        Intent splash = click(config, R.id.txt_config_btn_reconnect);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Reconnect restarts at SplashActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // For user1 no service is stopped on reconnect.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void helpWithNoBrowserInstalledLeavesTheSettingsOpen() {
        TestSupport.logIn("user1", "pass1");
        // Opened directly from its intent, not through the menu.
        AppConfigActivity config = Robolectric.buildActivity(AppConfigActivity.class,
                AppConfigActivity.newInstance(app)).setup().get();
        shadowOf(app).checkActivities(true); // no activity handles the help page

        config.findViewById(R.id.txt_config_btn_help).performClick();
        // The click must not finish the settings screen.
        assertFalse(config.isFinishing());
    }

    @Test
    public void reconnectThroughTheTunnelStopsTheP2PService() {
        // A created service whose binder is handed to any bind request for P2PTunnelService.
        ServiceController<P2PTunnelService> service = Robolectric.buildService(P2PTunnelService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, P2PTunnelService.class), service.get().onBind(null));
        try {
            TestSupport.logIn("user3", "pass3");
            // user3 logs in with connect type 2.
            assertEquals(2, ApiConstant.CURRENT_CONNECT_TYPE);
            AppConfigActivity config = Robolectric.buildActivity(AppConfigActivity.class,
                    AppConfigActivity.newInstance(app)).setup().get();

            assertOpensScreen(config, R.id.txt_config_btn_reconnect, SplashActivity.class);
            // Reconnecting from connect type 2 stops P2PTunnelService as well as opening the
            // splash screen.
            assertEquals(P2PTunnelService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            // Destroyed in finally so the service outlives no failed assertion.
            service.destroy();
        }
    }

    @Test
    public void appSettingsOpenedOnALostTerminalSayItCannotConnect() {
        TestSupport.logIn("user1", "pass1");
        // The second newInstance argument opens the screen in the cannot-connect state, which
        // shows the toast.
        Robolectric.buildActivity(AppConfigActivity.class, AppConfigActivity.newInstance(app, true)).setup();

        assertEquals(app.getString(R.string.msg_cannot_connect_to_gtv_terminal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userSettingsOpenTheirPages() {
        UserConfigActivity config = openFromMenu(R.id.action_user_settings, UserConfigActivity.class);

        // Each user setting opens its own Constant URL.
        assertOpensPage(config, R.id.txt_config_user_info, Constant.URL_USER_INFO);
        assertOpensPage(config, R.id.txt_config_history, Constant.URL_HISTORY);
        assertOpensPage(config, R.id.txt_config_auto_register, Constant.URL_AUTO_FAV_RIGISTER);
        assertOpensPage(config, R.id.txt_config_point, Constant.URL_POINT);
        assertOpensPage(config, R.id.txt_config_noti, Constant.URL_NOTIFICATION);
    }

    @Test
    public void terminalSettingsOpenTheirPagesAndScreens() {
        TerminalConfigActivity config = openFromMenu(R.id.action_terminal_settings, TerminalConfigActivity.class);

        // Two terminal settings open web pages and two open screens of the app.
        assertOpensPage(config, R.id.txt_config_hdd, Constant.URL_HARDDISK);
        assertOpensPage(config, R.id.txt_config_outdoor, Constant.URL_OUTDOOR_WATCH);
        assertOpensScreen(config, R.id.txt_config_channel, TerminalChannelActivity.class);
        assertOpensScreen(config, R.id.txt_config_system, TerminalSystemInfoActivity.class);
    }
}
