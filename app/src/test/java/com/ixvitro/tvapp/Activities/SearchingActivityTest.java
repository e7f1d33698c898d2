/*
 * Tests SearchingActivity and SearchActivity under Robolectric against StubServer's guide and
 * accounts. Each test logs in as user1 and opens a screen for one invoker or mode, then submits a
 * keyword. It waits until the named tabs' progress bars are no longer visible, and reads the rows
 * each tab's scroll view or RecyclerView holds. Tests change StubServer.guide and user1's
 * protectedIds in place, so every change is recorded in the fields and undone by the @After
 * method. That keeps the shared guide the same for the next test. Parameters of the latest search
 * request are read back from StubServer.LAST_REQUESTS under the SEARCH path.
 */
package com.ixvitro.tvapp.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.LocalStreamingService;
import com.ixvitro.tvapp.TestSupport;
import com.ixvitro.tvapp.Widget.BounceScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Guide;
import stubs.server.StubServer;

/** SearchingActivity against the stand-in server, as the main screen's menu opens it for each invoker. */
@RunWith(RobolectricTestRunner.class)
public class SearchingActivityTest {

    /**
     * Key into StubServer.LAST_REQUESTS under which the most recent search request's parameters
     * (keyword, starttime, page) are read.
     */
    private static final String SEARCH = "/service/Program/Search/search";
    private static final String[] SECOND_LINE = {"15", "キツネは巣穴へ"};

    /**
     * Guide programs a test appended, so restoreTheStandIn removes exactly these and leaves the
     * guide's own programs in place.
     */
    private final List<Guide.Program> added = new ArrayList<>();
    /**
     * Only ids whose add returned true, so ids that user1 already protected before the test are
     * not stripped afterwards.
     */
    private final List<String> protectedHere = new ArrayList<>();

    @After
    public void restoreTheStandIn() {
        StubServer.guide.programs.removeAll(added);
        StubServer.guide.program("G0202").subtitles.remove(SECOND_LINE);
        // G0102 is removed unconditionally because two tests add it directly rather than through
        // protectedHere.
        StubServer.account("user1").protectedIds.remove("G0102");
        StubServer.account("user1").protectedIds.removeAll(protectedHere);
    }

    /** A program recorded ten days ago on the third channel, added to the stand-in's guide for this test. */
    private void addOldProgram(String title) {
        // Started here because this helper edits StubServer.guide before open logs in.
        TestSupport.startServer();
        Guide.Program p = new Guide.Program();
        p.gtvid = "A1";
        p.title = title;
        p.description = "十日前に放送した紀行番組。";
        // Index 2 of the guide's channel list, the third channel.
        p.channel = StubServer.guide.channels.get(2);
        // At 86400 seconds a day, the start falls 864000 s before the guide's t0, so a default
        // search window misses it until the period filter widens it. The end is one hour (3600 s)
        // later.
        p.start = StubServer.guide.t0 - 10 * 86400;
        p.end = p.start + 3600;
        added.add(p);
        StubServer.guide.programs.add(p);
    }

    /**
     * Logs in first, then builds the activity from the intent SearchingActivity.newInstance makes
     * for the invoker. setup takes it through create, start and resume.
     */
    private static SearchingActivity open(int invoker) {
        TestSupport.logIn("user1", "pass1");
        return Robolectric.buildActivity(SearchingActivity.class,
                SearchingActivity.newInstance(RuntimeEnvironment.getApplication(), invoker)).setup().get();
    }

    /** Types the keyword and presses Enter, then waits until the given tabs' progress bars are gone. */
    private static void search(SearchingActivity activity, String keyword, int... progressBars) {
        EditText field = activity.findViewById(R.id.activitySearchingEditTextFilter);
        field.setText(keyword);
        // Enter is sent as a down then up pair, matching a real key press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Only the listed bars are checked, so callers pass tabs 2 and 3 for the normal invoker
        // and also tab 1 when a custom first tab is shown.
        waitFor(activity, progressBars);
    }

    private static void waitFor(SearchingActivity activity, int... progressBars) {
        TestSupport.idleUntil("the search results", 30000, () -> {
            // Not done while any listed bar is still visible.
            for (int id : progressBars) if (activity.findViewById(id).getVisibility() == View.VISIBLE) return false;
            return true;
        });
    }

    /** The cells a tab's scroll view shows. */
    private static List<View> cells(SearchingActivity activity, int scrollViewId) {
        List<View> cells = new ArrayList<>();
        ViewGroup scroll = activity.findViewById(scrollViewId);
        // A scroll view without a child yields an empty list. Otherwise its single child is the
        // list whose children are the cells.
        if (scroll.getChildCount() == 0) return cells;
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) cells.add(list.getChildAt(i));
        return cells;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static String tab(SearchingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text that the first red span of the view covers. */
    private static String red(View cell, int id) {
        Spanned text = (Spanned) ((TextView) cell.findViewById(id)).getText();
        // Takes the first ForegroundColorSpan. With no span the array is empty and the index
        // throws, failing the test.
        ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, span.getForegroundColor());
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // A down at (1,1) and an up 50 ms later, delivered through dispatchTouchEvent rather than
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static Program started(SearchingActivity activity, Class<?> screen) {
        // Waits for the next activity the screen started, checks its class, and returns its
        // "program_info" extra as a Program.
        Intent next = TestSupport.nextStarted(activity, 5000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return (Program) next.getSerializableExtra("program_info");
    }

    @Test
    public void keywordSearchShowsRecordedEpgProgramsAndOpensOne() {
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        // The normal invoker hides the first tab, leaving only the EPG and subtitle tabs.
        assertEquals(View.GONE, activity.findViewById(R.id.activitySearchingTab1).getVisibility());

        search(activity, "ニュース", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);

        // The week's news on the recorded channels: the terminal's check drops the two still on air.
        assertEquals("ニュース", StubServer.LAST_REQUESTS.get(SEARCH).get("keyword"));
        List<View> rows = cells(activity, R.id.activitySearchingEpgItemsScrollView);
        assertEquals(1, rows.size());
        assertEquals("朝のニュース", text(rows.get(0), R.id.cellEpgProgramTitleTV));
        assertEquals("ニュース", red(rows.get(0), R.id.cellEpgProgramTitleTV));
        // Tab titles end with the row count in parentheses.
        assertTrue(tab(activity, R.id.activitySearchingTabTitle2).endsWith("(1)"));

        // Clicking a row opens ProgramActivity for that row's program.
        rows.get(0).performClick();
        assertEquals("G0101", started(activity, ProgramActivity.class).gtvid);
    }

    @Test
    public void subtitleSearchShowsMatchingLinesAndOpensTheProgramAtOne() {
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        // Inserted at index 1 so the extra line sits second in G0202's subtitle list.
        StubServer.guide.program("G0202").subtitles.add(1, SECOND_LINE);
        search(activity, "キツネ", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        // Touching the third tab shows the subtitle list.
        touch(activity.findViewById(R.id.activitySearchingTab3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activitySearchingSubtitleItemsRL).getVisibility());

        List<View> rows = cells(activity, R.id.activitySearchingSubtitleItemsScrollView);
        assertEquals(1, rows.size());
        assertEquals("森の生きもの", text(rows.get(0), R.id.cellSubtitleProgramTitleTV));
        // Two matching lines at 00:00:15 make one row; the line at 00:05:00 does not match.
        ViewGroup lines = rows.get(0).findViewById(R.id.cellSubtitleSubtitlesLL);
        assertEquals(1, lines.getChildCount());
        View line = lines.getChildAt(0);
        assertEquals("00:00:15", text(line, R.id.txt_subtitle_time));
        assertEquals("キツネの親子が現れた", text(line, R.id.txt_subtitle_text));
        assertEquals("キツネ", red(line, R.id.txt_subtitle_text));

        // Clicking a matching line opens the program at that line's time.
        line.performClick();
        Intent next = TestSupport.nextStarted(activity, 5000);
        assertEquals("G0202", ((Program) next.getSerializableExtra("program_info")).gtvid);
        // The line's time is 15 s, while the seek extra is 14000 ms, one second earlier.
        assertEquals(14000, next.getIntExtra("seek_time", -1));
    }

    @Test
    public void favoritesInvokerSearchesTheProtectedPrograms() {
        TestSupport.startServer();
        // Protected before the screen opens, so the favorites search can find it.
        StubServer.account("user1").protectedIds.add("G0102");
        SearchingActivity activity = open(SearchingActivity.INVOKER_FAVORITES);
        // For this invoker the first tab is titled with the favorites string.
        assertEquals(activity.getString(R.string.activity_searching_result_fav_title), tab(activity, R.id.activitySearchingTabTitle1));

        search(activity, "港", R.id.activitySearchingTabPB1, R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        // Touching tab 1 shows its custom list.
        touch(activity.findViewById(R.id.activitySearchingTab1));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.activitySearchingCustomItemsRL).getVisibility());
        List<View> rows = cells(activity, R.id.activitySearchingCustomItemsScrollView);
        assertEquals(1, rows.size());
        assertEquals("ドラマ 港の灯", text(rows.get(0), R.id.cellFavoriteProgramTitleTV));
        rows.get(0).performClick();
        assertEquals("G0102", started(activity, ProgramActivity.class).gtvid);
    }

    /**
     * Writes the program into the app's database through DBHelper.addProgram, the store the
     * downloads invoker lists from.
     */
    private static Program download(String gtvid, String title, String bcname, String description) {
        Program p = new Program();
        p.gtvid = gtvid;
        p.title = title;
        p.bcname = bcname;
        p.description = description;
        new DBHelper(RuntimeEnvironment.getApplication()).addProgram(p);
        return p;
    }

    @Test
    public void downloadsInvokerFiltersTheDownloadsPlaysAndDeletesOne() {
        // Two downloads on the same channel; only the second's title contains the keyword searched
        // below.
        download("G0101", "朝のニュース", "東京テレビ1", "全国と世界のニュースをお伝えします。");
        download("G0102", "ドラマ 港の灯", "東京テレビ1", "港町を舞台にした家族の物語。第1話。");
        SearchingActivity activity = open(SearchingActivity.INVOKER_DOWNLOADS);
        assertEquals(activity.getString(R.string.activity_searching_result_down_title), tab(activity, R.id.activitySearchingTabTitle1));

        search(activity, "港", R.id.activitySearchingTabPB1, R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        List<View> rows = cells(activity, R.id.activitySearchingCustomItemsScrollView);
        assertEquals(1, rows.size());
        // The downloads tab counts the single match.
        assertTrue(tab(activity, R.id.activitySearchingTabTitle1).endsWith("(1)"));
        assertEquals("港", red(rows.get(0), R.id.cellDownloadProgramTitleTV));

        // Playing a download starts LocalStreamingService first, then OfflinePlayActivity with the
        // program.
        rows.get(0).performClick();
        assertEquals(LocalStreamingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Intent play = TestSupport.nextStarted(activity, 5000);
        assertEquals(OfflinePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("G0102", ((Program) play.getSerializableExtra("program_info")).gtvid);

        rows.get(0).findViewById(R.id.cellDownloadProgramDeleteIB).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil("the row to go", 5000, () -> cells(activity, R.id.activitySearchingCustomItemsScrollView).isEmpty());
        // Only G0101 remains in the database, so the delete removed the stored row and not just
        // the view.
        ArrayList<Program> left = new DBHelper(activity).getPrograms("test");
        assertEquals(1, left.size());
        assertEquals("G0101", left.get(0).gtvid);
    }

    @Test
    public void emptyKeywordListsTheWeekAndAnUnknownOneNothing() {
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        // An empty keyword is still sent, as an empty string.
        search(activity, "", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        assertEquals("", StubServer.LAST_REQUESTS.get(SEARCH).get("keyword"));
        // Every program of the week that has ended on a recorded channel.
        assertEquals(7, cells(activity, R.id.activitySearchingEpgItemsScrollView).size());

        // A keyword with no match empties both tabs and sets both counts to zero.
        search(activity, "存在しない番組", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        assertTrue(cells(activity, R.id.activitySearchingEpgItemsScrollView).isEmpty());
        assertTrue(cells(activity, R.id.activitySearchingSubtitleItemsScrollView).isEmpty());
        assertTrue(tab(activity, R.id.activitySearchingTabTitle2).endsWith("(0)"));
        assertTrue(tab(activity, R.id.activitySearchingTabTitle3).endsWith("(0)"));
    }

    /** Opens the filter panel and picks the option (2 weeks is option 2), waiting for the new results. */
    private static void filter(SearchingActivity activity, int option) {
        // The button shows the filter panel, and touching an option hides it again before the new
        // search is awaited.
        activity.findViewById(R.id.activitySearchingImgBtnFilter).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activitySearchingFilterRL).getVisibility());
        touch(activity.findViewById(option));
        assertEquals(View.GONE, activity.findViewById(R.id.activitySearchingFilterRL).getVisibility());
        waitFor(activity, R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
    }

    @Test
    public void periodFilterWidensTheSearchWindow() {
        // The ten-day-old program lies outside the default window, so the first search finds
        // nothing.
        addOldProgram("名作アーカイブ 古都の春");
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        search(activity, "アーカイブ", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        assertTrue(cells(activity, R.id.activitySearchingEpgItemsScrollView).isEmpty());

        filter(activity, R.id.activitySearchingFilterOption2);
        // starttime is in seconds, and a two-week option should set it to now minus 1209600 s (14
        // × 86400). 60 s is allowed for elapsed time.
        long from = Long.parseLong(StubServer.LAST_REQUESTS.get(SEARCH).get("starttime"));
        assertEquals(System.currentTimeMillis() / 1000 - 14 * 86400, from, 60);
        List<View> rows = cells(activity, R.id.activitySearchingEpgItemsScrollView);
        assertEquals(1, rows.size());
        assertEquals("名作アーカイブ 古都の春", text(rows.get(0), R.id.cellEpgProgramTitleTV));
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPage() {
        // Widens the window to two weeks so the old program lands beyond the first page.
        addOldProgram("名作アーカイブ 古都の春");
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        search(activity, "", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);
        filter(activity, R.id.activitySearchingFilterOption2);
        // The first page holds the ten newest programs, of which seven have been recorded.
        assertEquals(7, cells(activity, R.id.activitySearchingEpgItemsScrollView).size());

        BounceScrollView scroll = activity.findViewById(R.id.activitySearchingEpgItemsScrollView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling to the content's full height reaches the bottom of the list.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        waitFor(activity, R.id.activitySearchingTabPB2);
        // The next request asks for page 2.
        assertEquals("2", StubServer.LAST_REQUESTS.get(SEARCH).get("page"));
        List<View> rows = cells(activity, R.id.activitySearchingEpgItemsScrollView);
        // Seven rows from page one plus the one old program, appended at index 7.
        assertEquals(8, rows.size());
        assertEquals("名作アーカイブ 古都の春", text(rows.get(7), R.id.cellEpgProgramTitleTV));

        // The short second page was the last: the bottom asks for no third one.
        StubServer.LAST_REQUESTS.remove(SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // No progress bar shows and no request is recorded, so no third page was asked for.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.activitySearchingTabPB2).getVisibility());
        assertNull(StubServer.LAST_REQUESTS.get(SEARCH));
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheSearchRunsAgain() {
        TestSupport.startServer();
        StubServer.account("user1").protectedIds.add("G0102");
        SearchingActivity activity = open(SearchingActivity.INVOKER_FAVORITES);
        // The first requests go out with this session value, which the server does not know.
        ApiConstant.GTV_SESSION = "expired";
        search(activity, "灯", R.id.activitySearchingTabPB1, R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);

        // The session is replaced without the test logging in again.
        TestSupport.idleUntil("a new session", 10000, () -> !ApiConstant.GTV_SESSION.equals("expired"));
        // Waits until all three tabs have rows again after the renewal.
        TestSupport.idleUntil("the results", 10000, () -> cells(activity, R.id.activitySearchingEpgItemsScrollView).size() == 1
                && !cells(activity, R.id.activitySearchingCustomItemsScrollView).isEmpty()
                && !cells(activity, R.id.activitySearchingSubtitleItemsScrollView).isEmpty());
        // A search still on its way when the session changed may add its rows a second time.
        assertEquals("ドラマ 港の灯", text(cells(activity, R.id.activitySearchingCustomItemsScrollView).get(0), R.id.cellFavoriteProgramTitleTV));
        assertEquals("ドラマ 港の灯", text(cells(activity, R.id.activitySearchingSubtitleItemsScrollView).get(0), R.id.cellSubtitleProgramTitleTV));
    }

    @Test
    public void anUnreachableTerminalOpensTheSettingsOnce() {
        SearchingActivity activity = open(SearchingActivity.INVOKER_NORMAL);
        // Points the screen at an address the test expects to refuse connections.
        ApiConstant.ACCESS_IP = "localhost:9";
        search(activity, "ニュース", R.id.activitySearchingTabPB2, R.id.activitySearchingTabPB3);

        Intent next = TestSupport.nextStarted(activity, 5000);
        assertEquals(AppConfigActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one screen is started: after AppConfigActivity there is no second.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The failed search adds no rows.
        assertTrue(cells(activity, R.id.activitySearchingEpgItemsScrollView).isEmpty());
    }

    /** SearchActivity, opened by its own intent, with the keyword submitted in its toolbar's search field. */
    private static SearchActivity openSearchActivity(int mode, String keyword) {
        TestSupport.logIn("user1", "pass1");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newInstance(RuntimeEnvironment.getApplication(), mode)).setup().get();
        // Lets one second of main-looper work run before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Toolbar toolbar = activity.findViewById(R.id.searchToolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(keyword, true);
        return activity;
    }

    private static int rows(SearchActivity activity, int id) {
        // Counts the RecyclerView adapter's items rather than laid-out views.
        return ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void searchActivityFilterSearchesTheNewPeriodFromItsFirstPage() {
        // A second match, ten days old, which only a wider period returns.
        addOldProgram("ニュース アーカイブ");
        SearchActivity activity = openSearchActivity(SearchActivity.GENERAL, "ニュース");
        TextView header = activity.findViewById(R.id.txt_search_result_title);
        TestSupport.idleUntil("the week's results", 10000, () -> header.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.txt_search_subpro_title).getVisibility() == View.VISIBLE);
        // The week's results hold the one recent match.
        assertEquals(1, rows(activity, R.id.rec_search_programs));

        touch(activity.findViewById(R.id.searchFilterButton));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((Spinner) activity.findViewById(R.id.searchFilterViewSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(activity.findViewById(R.id.searchFilterViewApplyBtn));
        TestSupport.idleUntil("two weeks' results", 10000, () -> header.getText().toString().endsWith("(2)"));
        assertEquals(2, rows(activity, R.id.rec_search_programs));
    }

    @Test
    public void searchActivityFailedFavoritePageAddsNothing() {
        TestSupport.startServer();
        // Protects every guide program, recording only ids that were not already protected.
        for (Guide.Program p : StubServer.guide.programs) if (StubServer.account("user1").protectedIds.add(p.gtvid)) protectedHere.add(p.gtvid);
        SearchActivity activity = openSearchActivity(SearchActivity.FAVORITE, "の");
        View more = activity.findViewById(R.id.btn_search_seemore_fav);
        TestSupport.idleUntil("the results", 10000, () -> more.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.txt_search_result_title).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.txt_search_subpro_title).getVisibility() == View.VISIBLE);
        // The first favorites page holds 10 rows, and the see-more button is shown.
        assertEquals(10, rows(activity, R.id.rec_search_fav_pros));

        // The next page request goes out with an auth key the server rejects.
        ApiConstant.AUTH_KEY = "expired";
        more.performClick();
        TestSupport.idleUntil("the failure", 10000, () -> activity.findViewById(R.id.lay_loading_bar_search).getVisibility() == View.GONE);
        // The failed page leaves the row count at 10.
        assertEquals(10, rows(activity, R.id.rec_search_fav_pros));
    }
}
