/*
 * Drives the terminal channel screen and the terminal system info screen under Robolectric against
 * StubServer, logged in as user1 before each test. Each test builds the activity and idles the
 * main looper until the asynchronous answers reach the views. It then clicks through the flow and
 * checks both the views and the parameters StubServer kept in LAST_REQUESTS. The user1 account is
 * shared state: its recorded frequencies are copied before each test and written back after, and
 * its scanPolls value is reset, so a test that changes channels leaves the next one the original
 * three. Grid checks count children: header cells followed by one row of cells per channel.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.TestSupport;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Account;
import stubs.server.StubServer;

/** The terminal's channel screen (recorded channels, scan, choice of channels) and its system info screen. */
@RunWith(RobolectricTestRunner.class)
public class TerminalScreensTest {
    /**
     * Path prefixes of the terminal calls; a method name is appended to form the key under which
     * StubServer.LAST_REQUESTS keeps the last parameters, e.g. TUNER + "setfrq".
     */
    private static final String TUNER = "/gapi/v4/Tuner/#", SYSTEM = "/gapi/v4/System/#";
    /** Channels in the stand-in's guide, all found by a scan; the first three are recorded at the start. */
    private static final int SCANNED = 9;

    /**
     * Application context used to build the screen intents and to resolve the toast strings
     * compared in the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Account terminal;
    /**
     * Copy of the account's frequencies taken before the test, so restoreTerminal can put them
     * back after a test has sent setfrq.
     */
    private Set<String> recorded;

    @Before
    public void logIn() {
        TestSupport.logIn("user1", "pass1");
        terminal = StubServer.account("user1");
        // A new HashSet copies the values; holding the account's own collection would follow every
        // change the test makes to it.
        recorded = new HashSet<>(terminal.frequencies);
        // -1 is the setting for most tests; only the tests that set 0 or 1 open the screen onto a
        // scan in progress.
        terminal.scanPolls = -1;
    }

    @After
    public void restoreTerminal() {
        // Refills the account's own collection in place, so the next test's logIn copies the
        // original channels again.
        terminal.frequencies.clear();
        terminal.frequencies.addAll(recorded);
        terminal.scanPolls = -1;
    }

    private TerminalChannelActivity openChannels() {
        return channels().get();
    }

    /**
     * setup() runs create, start, resume and visible; the controller is returned so a test can
     * recreate() the activity, while openChannels only needs the activity itself.
     */
    private ActivityController<TerminalChannelActivity> channels() {
        return Robolectric.buildActivity(TerminalChannelActivity.class, TerminalChannelActivity.newInstance(app)).setup();
    }

    /** Runs the main looper 4 s (one poll) at a time until the condition holds. */
    private static void pollUntil(String what, BooleanSupplier condition) {
        // 30000 is the limit handed to TestSupport.idleUntil; idleFor moves the looper's clock, so
        // delayed poll callbacks fire without real waiting.
        TestSupport.idleUntil(what, 30000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            return condition.getAsBoolean();
        });
    }

    private static void waitForToast(String text) {
        // Compares only the latest toast's text, so the wait ends as soon as that toast is the one
        // shown last.
        TestSupport.idleUntil(text, 20000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String cell(GridLayout grid, int index) {
        // Children are read row by row: in a three-column grid, index 3 is the first cell of the
        // first channel row, right after the three header cells.
        return ((TextView) grid.getChildAt(index)).getText().toString();
    }

    private static GridLayout grid(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static int progress(Activity screen) {
        // The scan progress bar's current value, read once the scan result is shown.
        return ((ProgressBar) screen.findViewById(R.id.activityTerminalChannelScaningPB)).getProgress();
    }

    private static CheckBox box(Activity screen, int row) {
        // Check boxes carry their row number as tag; the int is boxed to an Integer and
        // findViewWithTag matches by equals, so row 0 is the first scanned channel.
        return grid(screen, R.id.activityTerminalChannelScanResultGL).findViewWithTag(row);
    }

    private static void scanResultShown(Activity screen) {
        GridLayout scan = grid(screen, R.id.activityTerminalChannelScanResultGL);
        // Five header cells plus five per channel: SCANNED = 9 needs 5 + 45 = 50 children;
        // pollUntil is used because the screen reaches the result by polling the scan status.
        pollUntil("the scan result", () -> scan.getVisibility() == View.VISIBLE && scan.getChildCount() == 5 + 5 * SCANNED);
    }

    @Test
    public void channelsRecordedNowAreListed() {
        TerminalChannelActivity screen = openChannels();
        GridLayout now = grid(screen, R.id.activityTerminalChannelNowRecordingGL);

        // Three header cells plus three per channel: with the three recorded frequencies the grid
        // reaches 12 children.
        TestSupport.idleUntil("the recorded channels", 20000, () -> now.getChildCount() == 3 + 3 * recorded.size());
        // Cells 3 to 5 hold the first channel's name and its two numeric columns.
        assertEquals("東京テレビ1", cell(now, 3));
        assertEquals("28", cell(now, 4));
        assertEquals("52", cell(now, 5));
        // The getlive request must carry the session that logIn stored in ApiConstant.
        assertEquals(ApiConstant.GTV_SESSION, StubServer.LAST_REQUESTS.get(TUNER + "getlive").get("gtvsession"));
    }

    @Test
    public void scanFindsChannelsAndTheTickedOnesAreRecorded() {
        TerminalChannelActivity screen = openChannels();
        GridLayout now = grid(screen, R.id.activityTerminalChannelNowRecordingGL);
        TestSupport.idleUntil("the recorded channels", 20000, () -> now.getChildCount() == 3 + 3 * recorded.size());

        // Starting a scan opens a confirmation dialog; the scan only begins after its OK button.
        screen.findViewById(R.id.activityTerminalChannelStartScanBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDialogScanningConfirmationOkBtn).performClick();
        scanResultShown(screen);
        assertEquals(4, progress(screen)); // the stand-in answers "scanning" once, then the channels
        // While the scan result is shown, the recorded list is hidden.
        assertEquals(View.GONE, now.getVisibility());
        assertTrue(box(screen, 0).isChecked() && box(screen, 2).isChecked()); // recorded now
        assertFalse(box(screen, 3).isChecked());

        // Untick row 2 and tick row 3, leaving rows 0, 1 and 3 ticked, three frequencies in all.
        box(screen, 2).performClick();
        box(screen, 3).performClick();
        // Dropping the last getlive entry lets the assertNull below show that no request was made
        // in the first 74 s.
        StubServer.LAST_REQUESTS.remove(TUNER + "getlive");
        screen.findViewById(R.id.activityTerminalChannelSetChannelToRecordBtn).performClick();
        waitForToast(app.getString(R.string.activity_terminal_channel_scanning_channel_correctly_set));
        // setfrq gets the ticked frequencies as one comma-separated string, three values here.
        assertEquals("557143,551143,491143", StubServer.LAST_REQUESTS.get(TUNER + "setfrq").get("frequencies"));

        // The terminal restarts with the new channels: the screen asks again after 75 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74));
        assertNull(StubServer.LAST_REQUESTS.get(TUNER + "getlive"));
        // The 75th second reaches the delayed request; the grid then fills to 3 + 3 * 3 = 12
        // children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil("the new recorded channels", 20000, () -> now.getChildCount() == 3 + 3 * 3);
        // Cell 9 is the first cell of the third channel row (3 header cells + 2 rows of 3).
        assertEquals("さくら放送", cell(now, 9));
    }

    @Test
    public void scanThatCannotStartGivesTheListBack() {
        TerminalChannelActivity screen = openChannels();
        GridLayout now = grid(screen, R.id.activityTerminalChannelNowRecordingGL);
        TestSupport.idleUntil("the recorded channels", 20000, () -> now.getChildCount() == 3 + 3 * recorded.size());

        ApiConstant.GTV_SESSION = "expired"; // the terminal refuses the scan
        screen.findViewById(R.id.activityTerminalChannelStartScanBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDialogScanningConfirmationOkBtn).performClick();
        // The refusal shows up as the cannot-connect toast; the checks below then find the screen
        // back in its state from before the scan.
        waitForToast(app.getString(R.string.msg_cannot_connect_to_gtv_terminal));

        // The scanning panel is hidden, the recorded list and the start button are back, and the
        // requested orientation is unspecified again.
        assertEquals(View.GONE, screen.findViewById(R.id.activityTerminalChannelScaningRL).getVisibility());
        assertEquals(View.VISIBLE, now.getVisibility());
        assertTrue(screen.findViewById(R.id.activityTerminalChannelStartScanBtn).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    @Test
    public void screenRecreatedBeforeTheListArrivedAsksForIt() {
        // The address is kept so it can be put back once the first request has failed;
        // ApiConstant.ACCESS_IP is static, and the recreated screen's request reads the restored
        // value.
        String address = ApiConstant.ACCESS_IP;
        ApiConstant.ACCESS_IP = "localhost:9"; // the first request fails
        ActivityController<TerminalChannelActivity> controller = channels();
        View loading = controller.get().findViewById(R.id.activityTerminalChannelPB);
        // The loading bar turns GONE when the failed request has ended, which is the cue to
        // restore the address.
        TestSupport.idleUntil("the failed request", 20000, () -> loading.getVisibility() == View.GONE);
        ApiConstant.ACCESS_IP = address;

        // recreate() destroys the activity and builds a new one, which has to request the list
        // again on its own.
        GridLayout now = grid(controller.recreate().get(), R.id.activityTerminalChannelNowRecordingGL);
        TestSupport.idleUntil("the recorded channels", 20000, () -> now.getChildCount() == 3 + 3 * recorded.size());
    }

    @Test
    public void screenRecreatedWhileTheTerminalRestartsShowsTheNewChannels() {
        ActivityController<TerminalChannelActivity> controller = channels();
        TerminalChannelActivity screen = controller.get();
        GridLayout before = grid(screen, R.id.activityTerminalChannelNowRecordingGL);
        TestSupport.idleUntil("the recorded channels", 20000, () -> before.getChildCount() == 3 + 3 * recorded.size());
        screen.findViewById(R.id.activityTerminalChannelStartScanBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutDialogScanningConfirmationOkBtn).performClick();
        scanResultShown(screen);
        // Rows 0 to 2 are already ticked from the recorded list, so ticking row 3 sends four
        // frequencies.
        box(screen, 3).performClick();
        screen.findViewById(R.id.activityTerminalChannelSetChannelToRecordBtn).performClick();
        waitForToast(app.getString(R.string.activity_terminal_channel_scanning_channel_correctly_set));

        GridLayout now = grid(controller.recreate().get(), R.id.activityTerminalChannelNowRecordingGL);
        // isShown requires the list to be visible again after recreation; 3 + 3 * 4 = 15 children
        // means four channel rows.
        TestSupport.idleUntil("the new recorded channels", 20000, () -> now.isShown() && now.getChildCount() == 3 + 3 * 4);
        // Cell 12 starts the fourth channel row.
        assertEquals("さくら放送", cell(now, 12));
    }

    @Test
    public void scanStillRunningOnArrivalIsPolledUntilItReports() {
        // With scanPolls at 1 the screen opens onto a scan in progress and goes straight to
        // polling its status.
        terminal.scanPolls = 1;
        TerminalChannelActivity screen = openChannels();

        scanResultShown(screen);
        // Same progress value as after a scan started by hand.
        assertEquals(4, progress(screen));
        assertEquals(View.GONE, grid(screen, R.id.activityTerminalChannelNowRecordingGL).getVisibility());
        assertFalse(box(screen, 0).isChecked()); // no recorded list arrived to tick from
    }

    @Test
    public void tooManyOrNoChannelsTickedAreNotSent() {
        // The screen opens straight onto a scan result, so the check boxes exist without starting
        // a scan.
        terminal.scanPolls = 0;
        TerminalChannelActivity screen = openChannels();
        scanResultShown(screen);
        // Removes any setfrq entry from an earlier test, so the final assertNull covers only these
        // two clicks.
        StubServer.LAST_REQUESTS.remove(TUNER + "setfrq");
        View set = screen.findViewById(R.id.activityTerminalChannelSetChannelToRecordBtn);

        // Ticking all nine rows is more than the screen lets the user send.
        for (int row = 0; row < SCANNED; row++) {
            box(screen, row).setChecked(true);
        }
        set.performClick();
        // The toast is read right after the click with no idling, so this check happens on the
        // click itself, before any request.
        assertEquals(app.getString(R.string.activity_terminal_channel_scanning_channel_maximum_selectable_channels_error),
                ShadowToast.getTextOfLatestToast());

        // With no box ticked the screen refuses for the opposite reason.
        for (int row = 0; row < SCANNED; row++) {
            box(screen, row).setChecked(false);
        }
        set.performClick();
        assertEquals(app.getString(R.string.activity_terminal_channel_scanning_channel_minimum_selectable_channels_error),
                ShadowToast.getTextOfLatestToast());
        assertNull(StubServer.LAST_REQUESTS.get(TUNER + "setfrq"));
    }

    private TerminalSystemInfoActivity openSystemInfo() {
        TerminalSystemInfoActivity screen = Robolectric.buildActivity(TerminalSystemInfoActivity.class,
                TerminalSystemInfoActivity.newInstance(app)).setup().get();
        View loading = screen.findViewById(R.id.pb_system_info);
        // The system info is shown once the loading bar turns GONE.
        TestSupport.idleUntil("the system info", 20000, () -> loading.getVisibility() == View.GONE);
        return screen;
    }

    private static int led(Activity screen, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView was set from, so each LED
        // state is compared as a resource id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void systemInfoShowsTheTerminalAndRebootsItAfterConfirmation() {
        TerminalSystemInfoActivity screen = openSystemInfo();
        assertEquals("1f2e3d", ((TextView) screen.findViewById(R.id.tv_registry_key_value)).getText().toString());
        assertEquals("6.1.0", ((TextView) screen.findViewById(R.id.tv_firmware_version_value)).getText().toString());
        assertEquals(R.drawable.led_white_1, led(screen, R.id.iv_led_white));
        assertEquals(R.drawable.led_red_0, led(screen, R.id.iv_led_red)); // lit only while scanning

        // The account counts reboots; comparing with the count before the click shows exactly one
        // reboot was sent.
        int reboots = terminal.reboots;
        screen.findViewById(R.id.btn_reboot_terminal).performClick();
        // The first click only shows the confirmation panel; the reboot is sent from its OK
        // button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_reboot_confirmation).getVisibility());
        screen.findViewById(R.id.terminal_reboot_btn_ok).performClick();
        waitForToast(app.getString(R.string.activity_terminal_system_info_reboot_terminal_waiting_msg));
        assertEquals(reboots + 1, terminal.reboots);
    }

    @Test
    public void rebootCancelledSendsNothing() {
        TerminalSystemInfoActivity screen = openSystemInfo();
        // Clears an earlier reboot entry so the assertNull reflects only this test.
        StubServer.LAST_REQUESTS.remove(SYSTEM + "reboot");

        screen.findViewById(R.id.btn_reboot_terminal).performClick();
        screen.findViewById(R.id.terminal_reboot_btn_cancel).performClick();
        // Runs any work the cancel click posted before checking that nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, screen.findViewById(R.id.rl_reboot_confirmation).getVisibility());
        assertNull(StubServer.LAST_REQUESTS.get(SYSTEM + "reboot"));
    }
}
