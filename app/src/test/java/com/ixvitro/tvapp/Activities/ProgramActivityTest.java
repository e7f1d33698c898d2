/*
 * Drives ProgramActivity under Robolectric as user1 against StubServer. Tests seed and inspect
 * StubServer's account state (resume positions and protected ids), its guide (programs and
 * reviews), and LAST_REQUESTS, which holds the last parameters sent to each path. Each test
 * fetches its Program from the site API, launches the screen with an intent from
 * ProgramActivity.newInstance, and then polls with TestSupport.idleUntil until the player, views,
 * toasts or server state reach the expected value. Private fields of the screen and the player are
 * read by reflection. Tests that change static ApiConstant fields restore them in finally blocks,
 * so later tests keep the login values.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Api.functions.GetCurrentOnAirProgram;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.ProgramInfoResult;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.ResumeNotifierService;
import com.ixvitro.tvapp.TestSupport;
import com.ixvitro.tvapp.utils.Utils;

import java.lang.reflect.Field;
import java.util.Map;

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
import tcking.github.com.giraffeplayer.GiraffePlayer;

/** The program screen, opened with its own intent after logging in as user1, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {

    /**
     * Upper bound in milliseconds for every wait in this class.
     */
    private static final long WAIT = 20000;
    /**
     * The StubServer account of user1, reloaded before each test; tests edit its resume map and
     * protected ids directly to set up or check state.
     */
    private Account account;

    /**
     * Runs before each test, so the ApiConstant session values come from a fresh login as user1.
     */
    @Before
    public void logIn() {
        TestSupport.logIn("user1", "pass1");
        account = StubServer.account("user1");
    }

    @Test
    public void watchesARecordedProgramFromItsResumePosition() {
        // A saved resume point of 120000 ms must make playback start between 120000 and 130000 ms,
        // leaving ten seconds of slack for the wait.
        account.resume.put("G0102", 120000);
        // With seek 0 the overload without a seek is used, so only the resume position decides
        // where playback starts.
        ProgramActivity screen = open(program("G0102"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        GiraffePlayer player = waitForPlay(screen, "G0102");

        String url = url(player);
        // The recorded-program URL is built from the terminal address and the current session, and
        // its starttime must equal the guide's start for G0102.
        assertTrue(url, url.startsWith("https://" + ApiConstant.ACCESS_IP + "/gapi/v4/Program/?gtvsession=" + ApiConstant.GTV_SESSION));
        assertTrue(url, url.contains("&starttime=" + startOf("G0102") + "&endtime=") && url.contains("&action=m3u8&tsid10=32736"));
        assertFalse("the session was renewed", ApiConstant.GTV_SESSION.isEmpty());
        // The session check against the terminal is recorded under the path plus its action, and
        // it sent action=check.
        assertEquals("check", StubServer.LAST_REQUESTS.get("/gapi/v4/Program/#check").get("action"));
        int position = player.getCurrentPosition();
        assertTrue("starts at the resume position: " + position, position >= 120000 && position < 130000);
        assertEquals("ドラマ 港の灯", text(screen, R.id.txt_main_title));
        assertEquals("12", text(screen, R.id.txt_main_likes));
        assertEquals("東京テレビ1", text(screen, R.id.txt_agency));
        assertEquals("港町を舞台にした家族の物語。第1話。", text(screen, R.id.txt_description));
        assertTrue(text(screen, R.id.txt_date).contains("年"));
        // The fifth rating star is compared by the drawable resource it was created from.
        assertEquals(R.drawable.rate_star_full, star(screen, R.id.img_rate_star_5));
        // Playback is also reported to the site as a play action whose data is the program id.
        TestSupport.idleUntil("the play action", WAIT, () -> "G0102".equals(lastAction("play")));
    }

    @Test
    public void watchesLiveFollowsTheProgramOnAirAndProtectsItOnTheFavoriteServer() {
        Program weather = program("G0103");
        // Opened live a little before its end: the on-air info is fetched again a minute after the end.
        weather.endtime = String.valueOf(Utils.getEpochInt(0) - 57);
        // Live playback uses a channel URL with no start time.
        ProgramActivity screen = open(weather, GiraffePlayer.STREAMING_TYPE_LIVE, 0);
        String url = url(waitForPlay(screen, "G0103"));
        assertTrue(url, url.endsWith("&service_type=1&action=m3u8live&tsid10=32736"));
        assertFalse(url, url.contains("starttime"));

        // With the end 57 s in the past, a refetch a minute after the end falls about 3 s after
        // opening, well inside WAIT; the title then changes to the program now on air.
        TestSupport.idleUntil("the program now on air", WAIT, () -> "お昼のニュース".equals(text(screen, R.id.txt_main_title)));
        // The on-air query names the channel by its tsids parameter.
        assertEquals("32736", StubServer.LAST_REQUESTS.get("/service/Program/Program/nowOnAir").get("tsids"));

        // The program now on air has not ended: it is protected through the favorite server.
        account.protectedIds.remove("G0104");
        // Opens the action dialog and clicks its protect button.
        action(screen, R.id.btn_action_protect);
        TestSupport.idleUntil("protected", WAIT, () -> account.protectedIds.contains("G0104"));
        assertEquals("1f2e3d", StubServer.LAST_REQUESTS.get("/service/Program/GtvFavorite/favorite").get("regkey"));
        TestSupport.idleUntil("the message", WAIT,
                () -> screen.getString(R.string.protect_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aProgramNotRecordedPlaysWithItsStatusAndRefusesProtectAndDownload() {
        ProgramActivity screen = open(program("G0105"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        // Playback still gets a URL, and the status line reports that the terminal has not
        // recorded the program.
        TestSupport.idleUntil("the status", WAIT, () -> url(player(screen)) != null
                && screen.getString(R.string.activity_program_not_recorded_on_gtv_device).equals(text(screen, R.id.player_status)));

        action(screen, R.id.btn_action_protect);
        // Both refusals are checked without waiting, so each toast is shown synchronously by the
        // click.
        assertEquals(screen.getString(R.string.toast_program_protection_failed), ShadowToast.getTextOfLatestToast());
        action(screen, R.id.btn_action_download);
        assertEquals(screen.getString(R.string.toast_download_failed), ShadowToast.getTextOfLatestToast());
        // The refused download leaves no entry in the downloads list.
        assertFalse(DownloadsFragment.checkExistInDownloads(screen, program("G0105")));
    }

    @Test
    public void aSubtitleSeekStartsOnlyItsOwnProgram() {
        // Clearing G0102's resume point means the next program must start near zero, below 5000
        // ms.
        account.resume.remove("G0102");
        // A positive seek selects the newInstance overload that carries it, so G0101 starts at
        // 64000 ms rather than at any resume point.
        ProgramActivity screen = open(program("G0101"), GiraffePlayer.STREAMING_TYPE_VOD, 64000);
        GiraffePlayer player = waitForPlay(screen, "G0101");
        assertTrue("starts at the subtitle", player.getCurrentPosition() >= 64000 && player.getCurrentPosition() < 70000);
        TestSupport.idleUntil("the next programs", WAIT, () -> nextList(screen).getAdapter().getItemCount() > 0);

        // The next button moves to G0102, and the 64000 ms seek must not carry over to it.
        screen.findViewById(R.id.player_next).performClick();
        waitForPlay(screen, "G0102");
        assertTrue("the next program starts at its own position", player.getCurrentPosition() < 5000);
    }

    @Test
    public void nextProgramsAreTheRecordedOnesAndATapOrPreviousPlaysOne() {
        // Clearing G0101's resume point lets a new one, saved when another program is chosen, be
        // detected later.
        account.resume.remove("G0101");
        ProgramActivity screen = open(program("G0101"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        waitForPlay(screen, "G0101");
        // G0102 and G0103 are recorded; G0104 is on air and G0105 has not begun.
        assertEquals("G0101", StubServer.LAST_REQUESTS.get("/service/Program/Program/getNextPlayPrograms").get("gtvid"));
        TestSupport.idleUntil("the next programs", WAIT, () -> "ドラマ 港の灯".equals(firstNext(screen).getText().toString()));
        // Only the two recorded programs after G0101 are listed.
        assertEquals(2, nextList(screen).getAdapter().getItemCount());

        firstNext(screen).performClick();
        // Leaving G0101 for a next program stores a positive resume position for it.
        TestSupport.idleUntil("the resume position", WAIT, () -> account.resume.getOrDefault("G0101", 0) > 0);
        waitForPlay(screen, "G0102");
        assertEquals("ドラマ 港の灯", text(screen, R.id.txt_main_title));
        // After the switch the list is fetched again for G0102, so its first row becomes the
        // following program.
        TestSupport.idleUntil("the next programs of G0102", WAIT, () -> "お天気情報".equals(firstNext(screen).getText().toString()));

        // The list now starts at G0102: previous goes round to its last program.
        screen.findViewById(R.id.player_previous).performClick();
        // Previous from the first entry wraps to G0103, the list's last program.
        waitForPlay(screen, "G0103");
    }

    @Test
    public void postsAReviewWithItsRateOnce() {
        ProgramActivity screen = open(program("G0202"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        waitForPlay(screen, "G0202");
        // The current review count is taken first because earlier runs or other tests may have
        // left reviews on G0202.
        int before = StubServer.guide.reviewsOf("G0202").size();
        TestSupport.idleUntil("the review count", WAIT, () -> (before + "レビュー").equals(text(screen, R.id.txt_reviews_show)));

        screen.findViewById(R.id.btn_add_review).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_post_review).getVisibility());
        // Tapping the fourth star sets the rate shown as 4/5.
        screen.findViewById(R.id.img_star_4).performClick();
        assertEquals("4/5", text(screen, R.id.txt_post_rates));
        ((EditText) screen.findViewById(R.id.edit_review_title)).setText("森の生きもの日記");
        ((EditText) screen.findViewById(R.id.edit_review_text)).setText("キツネの親子がかわいらしく、里山の秋の実りがよく伝わる番組でした。");
        screen.findViewById(R.id.btn_review_post).performClick();
        TestSupport.idleUntil("the reviews reloaded", WAIT, () -> ((before + 1) + "レビュー").equals(text(screen, R.id.txt_reviews_show)));
        assertEquals(screen.getString(R.string.activity_program_successful_submit), ShadowToast.getTextOfLatestToast());
        // Four of five stars is stored as a rate of 80, i.e. 4 × 20 on a scale of 100.
        assertEquals(80, StubServer.guide.reviewsOf("G0202").get(before).rate);
        // A successful post hides the form, and tapping the count then opens the review list with
        // one more item.
        assertEquals(View.GONE, screen.findViewById(R.id.view_post_review).getVisibility());
        screen.findViewById(R.id.txt_reviews_show).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lay_review_area).getVisibility());
        assertEquals(before + 1, ((RecyclerView) screen.findViewById(R.id.recview_reviews)).getAdapter().getItemCount());

        screen.findViewById(R.id.btn_add_review).performClick();
        // A second post from the same user is refused by the server, and the count stays at before
        // + 1.
        screen.findViewById(R.id.btn_review_post).performClick();
        String already = screen.getString(R.string.activity_program_already_posted);
        TestSupport.idleUntil("the already-reviewed message", WAIT, () -> already.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 1, StubServer.guide.reviewsOf("G0202").size());
        // Removes user1's review from the shared guide so the count for G0202 is the same for the
        // next run.
        StubServer.guide.reviews.removeIf(r -> r.gid.equals("user1") && r.gtvid.equals("G0202"));
    }

    @Test
    public void reviewsOfTheWrongLengthAreRefusedWithTheirMessage() {
        ProgramActivity screen = open(program("G0301"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        TestSupport.idleUntil("no reviews", WAIT, () -> "0レビュー".equals(text(screen, R.id.txt_reviews_show)));
        screen.findViewById(R.id.txt_reviews_show).performClick();
        // With zero reviews, tapping the count only shows the no-reviews toast.
        assertEquals(screen.getString(R.string.activity_program_no_revision), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_add_review).performClick();
        EditText title = screen.findViewById(R.id.edit_review_title), text = screen.findViewById(R.id.edit_review_text);
        title.setText("難読");
        text.setText("漢字の問題がとても難しくて、家族みんなで考えました。");
        // The two-character title is refused before the text is checked.
        screen.findViewById(R.id.btn_review_post).performClick();
        assertEquals(screen.getString(R.string.activity_program_enter_title_correctly), ShadowToast.getTextOfLatestToast());
        title.setText("難読漢字クイズ");
        text.setText("難しかった。");
        // With a seven-character title, the six-character text is refused in turn.
        screen.findViewById(R.id.btn_review_post).performClick();
        assertEquals(screen.getString(R.string.activity_program_enter_text_correctly), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.guide.reviewsOf("G0301").isEmpty());
        // Nothing reaches the server, and the form stays open for correction.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_post_review).getVisibility());
    }

    @Test
    public void protectsARecordedProgramOnTheTerminalAndUnprotectsIt() {
        account.protectedIds.remove("G0103");
        ProgramActivity screen = open(program("G0103"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        waitForPlay(screen, "G0103");
        // One-element array so the anonymous receiver can update the count.
        int[] broadcasts = {0};
        // Registered only after playback starts, so it counts only the broadcasts caused by the
        // two button clicks that follow.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("Protect_success"));

        // The button reads protect while the program is unprotected, and disprotect once it is
        // protected; both outcomes send one Protect_success broadcast.
        assertEquals(screen.getString(R.string.protect), action(screen, R.id.btn_action_protect));
        TestSupport.idleUntil("protected", WAIT, () -> broadcasts[0] == 1);
        assertEquals(screen.getString(R.string.protect_success), ShadowToast.getTextOfLatestToast());
        assertTrue(account.protectedIds.contains("G0103"));
        // Protection of a recorded program goes to the terminal with action=favorite.
        assertEquals("favorite", StubServer.LAST_REQUESTS.get("/gapi/v4/Program/#favorite").get("action"));

        assertEquals(screen.getString(R.string.disprotect), action(screen, R.id.btn_action_protect));
        TestSupport.idleUntil("unprotected", WAIT, () -> broadcasts[0] == 2);
        assertEquals(screen.getString(R.string.disprotect_success), ShadowToast.getTextOfLatestToast());
        assertFalse(account.protectedIds.contains("G0103"));
    }

    @Test
    public void downloadsARecordedProgramOnce() {
        ProgramActivity screen = open(program("G0201"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        waitForPlay(screen, "G0201");

        action(screen, R.id.btn_action_download);
        // The toast starts with the program title in corner brackets.
        assertEquals("「映画 夏の庭」" + screen.getString(R.string.download_video_started), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadsFragment.checkExistInDownloads(screen, program("G0201")));
        Intent service;
        // Skips other services started by the screen until DownloadIntentService is found; running
        // out of started services fails the test.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("DownloadIntentService started", service);
        } while (!DownloadIntentService.class.getName().equals(service.getComponent().getClassName()));
        // The service receives the program as the serializable program_info extra.
        assertEquals("G0201", ((Program) service.getSerializableExtra("program_info")).gtvid);

        // The second attempt finds the entry and is refused.
        action(screen, R.id.btn_action_download);
        assertEquals(screen.getString(R.string.activity_program_already_downloaded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCheckOffersReconnectHelpAndOffline() {
        // The last program of a channel has no next programs, and their check does not match.
        ProgramActivity screen = open(program("G0403"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        Dialog dialog = failureDialog();
        // The dialog shows the session error message in parentheses.
        assertEquals("(" + screen.getString(R.string.msg_session_error) + ")", ((TextView) dialog.findViewById(R.id.txt_login_error)).getText().toString());

        // Help opens the fixed help URL with an ACTION_VIEW intent.
        dialog.findViewById(R.id.txt_login_fail_help).performClick();
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Constant.URL_LOGIN_FAIL_HELP, help.getDataString());
        // Clearing this entry lets the wait below detect the new session check caused by
        // reconnect.
        StubServer.LAST_REQUESTS.remove("/service/Auth/Gtvsession/checkWithGid");
        dialog.findViewById(R.id.btn_reconnect).performClick();
        // Reconnect closes the dialog before the session is checked again.
        assertFalse(dialog.isShowing());
        TestSupport.idleUntil("the session checked again", WAIT,
                () -> StubServer.LAST_REQUESTS.containsKey("/service/Auth/Gtvsession/checkWithGid"));

        // A second failing screen is used for the offline button, because the first dialog is
        // already closed.
        ProgramActivity again = open(program("G0403"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        // Offline switches the static connect type, finishes the screen and starts MainActivity.
        failureDialog().findViewById(R.id.btn_offline).performClick();
        assertEquals(ApiConstant.CONNECT_TYPE_OFFLINE, ApiConstant.CURRENT_CONNECT_TYPE);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLivePollKeepsToTheLiveProgramOfAScreenStillOpen() {
        String nowOnAir = "/service/Program/Program/nowOnAir";
        // Removing the entry lets the final wait see only polls sent by these three screens.
        StubServer.LAST_REQUESTS.remove(nowOnAir);
        // Three live screens, each polled a few seconds after it opens: one closed at once (its channel shows a game now),
        Program forest = program("G0202");
        // End times 58, 57 and 56 s in the past place each screen's poll a few seconds after that
        // screen opens.
        forest.endtime = String.valueOf(Utils.getEpochInt(0) - 58);
        ActivityController<ProgramActivity> closed = launch(forest, GiraffePlayer.STREAMING_TYPE_LIVE, 0);
        close(closed);
        // one on a channel with nothing on air,
        Program weather = program("G0103");
        weather.endtime = String.valueOf(Utils.getEpochInt(0) - 57);
        // Moves the program to a channel that has nothing on air.
        weather.tsid10 = 32740;
        ActivityController<ProgramActivity> quiet = launch(weather, GiraffePlayer.STREAMING_TYPE_LIVE, 0);
        // and one left for a recorded program of its next list before its poll.
        Program morning = program("G0101");
        morning.endtime = String.valueOf(Utils.getEpochInt(0) - 56);
        ActivityController<ProgramActivity> picked = launch(morning, GiraffePlayer.STREAMING_TYPE_LIVE, 0);
        // The recorded next program is picked before this screen's poll runs.
        TestSupport.idleUntil("the next programs", WAIT, () -> "ドラマ 港の灯".equals(firstNext(picked.get()).getText().toString()));
        firstNext(picked.get()).performClick();

        // Waits until the last recorded poll named channel 32736 and no GetCurrentOnAirProgram
        // thread is still alive, so every poll has finished.
        TestSupport.idleUntil("the last poll answered", WAIT, () -> StubServer.LAST_REQUESTS.containsKey(nowOnAir)
                && "32736".equals(StubServer.LAST_REQUESTS.get(nowOnAir).get("tsids"))
                && Thread.getAllStackTraces().keySet().stream().noneMatch(GetCurrentOnAirProgram.class::isInstance));
        // Runs the callbacks posted by the polls before the titles are read.
        shadowOf(Looper.getMainLooper()).idle();
        // No screen's title was replaced: the picked program, the quiet channel and the closed
        // screen each keep their own.
        assertEquals("ドラマ 港の灯", text(picked.get(), R.id.txt_main_title));
        assertEquals("お天気情報", text(quiet.get(), R.id.txt_main_title));
        assertEquals("森の生きもの", text(closed.get(), R.id.txt_main_title));
        assertFalse("no playback after closing", player(closed.get()).isPlaying());
        // Closes the remaining screens so their players stop.
        close(quiet);
        close(picked);
    }

    @Test
    public void aScreenFinishedByAFailureReleasesItsPlayerReceiverAndService() {
        ActivityController<ProgramActivity> controller = launch(program("G0301"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
        ProgramActivity screen = controller.get();
        GiraffePlayer player = waitForPlay(screen, "G0301");
        String terminal = ApiConstant.ACCESS_IP;
        // Points the terminal address at localhost port 9, so the protect request fails.
        ApiConstant.ACCESS_IP = "localhost:9";
        try {
            action(screen, R.id.btn_action_protect);
            TestSupport.idleUntil("the redirect", WAIT, screen::isFinishing);
        } finally {
            // Restored in finally, so a timeout does not leave later tests on the wrong address.
            ApiConstant.ACCESS_IP = terminal;
        }
        // The failure redirects to AppConfigActivity.
        assertEquals(AppConfigActivity.class.getName(), TestSupport.nextStarted(screen, WAIT).getComponent().getClassName());
        // Drives the rest of the lifecycle that a finished activity goes through.
        controller.pause().stop().destroy();

        assertFalse(player.isPlaying());
        // LocalBroadcastManager's private map of registered receivers, read by reflection.
        Map<?, ?> receivers = (Map<?, ?>) field(LocalBroadcastManager.getInstance(screen), "mReceivers");
        // The screen's own receiver field must no longer be a key of that map.
        assertFalse(receivers.containsKey(field(screen, "localBroacastReceiver")));
        assertEquals(ResumeNotifierService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFailedInfoSearchOrSessionRequestShowsTheFailureDialog() {
        // The site no longer knows the program the terminal recorded: its info and its next programs fail.
        Program unknown = program("G0102");
        // Keeps the recorded start and channel but uses an id the site does not know.
        unknown.gtvid = "G0109";
        ProgramActivity screen = open(unknown, GiraffePlayer.STREAMING_TYPE_VOD, 0);
        // Dismissing lets the next failureDialog call wait for a new dialog instead of finding
        // this one still showing.
        failureDialog().dismiss();
        // The loading bar for next programs is hidden even though that request failed.
        TestSupport.idleUntil("the loading bar hidden", WAIT, () -> screen.findViewById(R.id.lay_loading_bar_next).getVisibility() == View.GONE);

        // A program on a channel not recorded is first searched for, with an authkey that has expired.
        Program other = program("G0401");
        // Saves the login values so the finally blocks can restore them.
        String authkey = ApiConstant.AUTH_KEY, session = ApiConstant.GTV_SESSION, password = ApiConstant.PWD;
        ApiConstant.AUTH_KEY = "expired";
        try {
            open(other, GiraffePlayer.STREAMING_TYPE_VOD, 0);
            failureDialog().dismiss();
        } finally {
            ApiConstant.AUTH_KEY = authkey;
        }

        // An expired session is renewed with a password changed since the login.
        ApiConstant.GTV_SESSION = "expired";
        // A password that no longer matches makes the session renewal fail.
        ApiConstant.PWD = "changed";
        try {
            open(program("G0101"), GiraffePlayer.STREAMING_TYPE_VOD, 0);
            failureDialog().dismiss();
        } finally {
            ApiConstant.GTV_SESSION = session;
            ApiConstant.PWD = password;
        }
    }

    /** The program as the site service gives it. */
    private static Program program(String gtvid) {
        // One-element holder so the callback can hand back the program.
        Program[] found = new Program[1];
        ApiManager.getIxvitroApi().getProgramInfo("json", gtvid, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                found[0] = ((ProgramInfoResult) result.data.get("program")).program;
            }

            @Override
            public void onFailure(int code, String message) {
                // A failed lookup fails the test.
                throw new AssertionError(message);
            }
        });
        // Waits until the callback has delivered the program.
        TestSupport.idleUntil("program " + gtvid, WAIT, () -> found[0] != null);
        return found[0];
    }

    private static ProgramActivity open(Program program, int streamingType, int seek) {
        return launch(program, streamingType, seek).get();
    }

    private static ActivityController<ProgramActivity> launch(Program program, int streamingType, int seek) {
        // A plain activity serves only as the context for building the intent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Seek 0 selects the overload without a seek, which the resume tests rely on.
        Intent intent = seek > 0 ? ProgramActivity.newInstance(from, program, "test", streamingType, seek)
                : ProgramActivity.newInstance(from, program, "test", streamingType);
        // setup() runs creation through resume, so the screen starts loading at once.
        return Robolectric.buildActivity(ProgramActivity.class, intent).setup();
    }

    /** Back, then the screen is destroyed as the system does once it has finished. */
    private static void close(ActivityController<ProgramActivity> controller) {
        // Back first, so the screen handles leaving before the controller destroys it.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
    }

    /** Waits until the player plays the given program (its URL names the program's start, or its channel live). */
    private static GiraffePlayer waitForPlay(ProgramActivity screen, String gtvid) {
        GiraffePlayer player = player(screen);
        // The trailing & makes the start match exactly, e.g. starttime=100& does not match a URL
        // with starttime=1000&. The live form must end the URL with the channel's tsid10.
        String start = "starttime=" + startOf(gtvid) + "&", live = "action=m3u8live&tsid10=" + StubServer.guide.program(gtvid).channel.tsid10;
        // Requires playback, a matching URL and a reported play action for this id, so a player
        // still on the previous program does not count.
        TestSupport.idleUntil("playing " + gtvid, WAIT, () -> player.isPlaying() && url(player) != null
                && (url(player).contains(start) || url(player).endsWith(live)) && gtvid.equals(lastAction("play")));
        return player;
    }

    private static long startOf(String gtvid) {
        return StubServer.guide.program(gtvid).start;
    }

    private static String lastAction(String action) {
        java.util.Map<String, String> post = StubServer.LAST_REQUESTS.get("/service/Site/Action/post");
        // Returns the data of the last site action only if that action matches; otherwise it
        // returns null.
        return post != null && action.equals(post.get("action")) ? post.get("data") : null;
    }

    private static RecyclerView nextList(ProgramActivity screen) {
        return screen.findViewById(R.id.recview_next_program);
    }

    private static TextView firstNext(ProgramActivity screen) {
        RecyclerView list = nextList(screen);
        // Measuring and laying out the list in a 480 × 2000 area makes RecyclerView bind its first
        // row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // When there is no row yet, it returns an empty TextView, so callers' text checks fail and
        // keep waiting instead of throwing.
        return row == null ? new TextView(screen) : row.itemView.findViewById(R.id.txt_np_title);
    }

    /** Opens the action dialog, clicks the button and returns its label. */
    private static String action(ProgramActivity screen, int button) {
        // The favorite image opens the action dialog that holds the protect and download buttons.
        screen.findViewById(R.id.img_main_add_fav).performClick();
        TextView view = ShadowDialog.getLatestDialog().findViewById(button);
        // The label is read before the click, because the click can change it.
        String label = view.getText().toString();
        view.performClick();
        return label;
    }

    private static Dialog failureDialog() {
        // Only a showing dialog that contains the reconnect button counts as the failure dialog.
        TestSupport.idleUntil("the failure dialog", WAIT, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_reconnect) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int star(Activity screen, int id) {
        // Returns the resource id the star's drawable was created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static GiraffePlayer player(ProgramActivity screen) {
        return (GiraffePlayer) field(screen, "giraffePlayer");
    }

    private static String url(GiraffePlayer player) {
        return (String) field(player, "url");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class, not its superclasses, so the field
            // must be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure becomes a test failure.
            throw new AssertionError(e);
        }
    }
}
