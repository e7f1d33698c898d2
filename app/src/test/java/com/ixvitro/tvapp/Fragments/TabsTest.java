/*
 * Logs in through TestSupport and drives the main screen's tabs by index, 0 home, 1 genres and 2
 * favorites, against the stub server, checking each page against StubServer.guide and the
 * parameters recorded in StubServer.LAST_REQUESTS. The stub server's guide and accounts and
 * ApiConstant.AUTH_KEY are static and shared with other tests, so each test that edits them puts
 * them back in finally blocks. Helpers at the end locate fragments, read texts and star drawables,
 * simulate a pull-down gesture and pick a sort menu entry; HistoryTest uses find and text, and
 * this class uses its failureDialog.
 */
package com.ixvitro.tvapp.Fragments;

import static com.ixvitro.tvapp.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvitro.tvapp.Activities.GenreDetailActivity;
import com.ixvitro.tvapp.Activities.MainActivity;
import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Guide;
import stubs.server.StubServer;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/** The main screen's tabs from login: the notification banner, home, genres and protected programs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Test
    public void bannerShowsThePagesNoticeAndOpensItsLink() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        // Genre asks for entry 1; with one category-2 notice it shows entry 0.
        TextView genre = banner(show(main, 1, GenreFragment.class));
        // Waits until the genre page's banner is shown; its text must then match the first
        // category-2 notice.
        idleUntil("the notice", 10000, () -> genre.getVisibility() == View.VISIBLE);
        String[] notice2 = notice("2");
        assertEquals(notice2[1], genre.getText().toString());
        genre.performClick();
        // A click must start a VIEW intent whose data is the notice's link, element 2 of the
        // notice row.
        assertBrowser(main, notice2[2]);

        TextView home = banner(show(main, 0, HomeFragment.class));
        // Home shows the category-1 notice, with its own text and link.
        assertEquals(notice("1")[1], home.getText().toString());
        home.performClick();
        assertBrowser(main, notice("1")[2]);
    }

    @Test
    public void homeShowsTopicsReviewsReviewersPagesRefreshesAndActsOnACell() {
        // Started before the guide is edited and before login.
        TestSupport.startServer();
        List<Guide.Review> added = new ArrayList<>();
        // Ten reviews by user2 on G0202, created one second apart before t0, so their order by
        // creation is fixed.
        for (int i = 0; i < 10; i++) {
            Guide.Review r = new Guide.Review();
            r.id = "T" + i; r.gid = "user2"; r.gtvid = "G0202"; r.title = "review " + i; r.text = "text";
            r.created = StubServer.guide.t0 - 100000 + i;
            added.add(r);
        }
        StubServer.guide.reviews.addAll(added);
        // popularity from likes alone, whatever other tests played or downloaded
        StubServer.guide.plays.clear();
        StubServer.guide.downloads.clear();
        // Protection of G0201 below lands in this shared set and is removed again in finally.
        Set<String> protectedIds = StubServer.account("user1").protectedIds;
        try {
            MainActivity main = TestSupport.openMain("user1", "pass1").get();
            View v = show(main, 0, HomeFragment.class).getView();
            RecyclerView topics = v.findViewById(R.id.recyclerView_topic), reviews = v.findViewById(R.id.recyclerView_newreview),
                    reviewers = v.findViewById(R.id.recyclerView_popreviewer);
            idleUntil("the three blocks", 20000, () -> v.findViewById(R.id.lay_loading_bar_home).getVisibility() == View.GONE
                    && topics.getChildCount() > 0 && reviewers.getChildCount() > 1);
            assertEquals(10, topics.getAdapter().getItemCount());
            // the most liked; reviews rated 80 and 60 make 70 points: three stars
            View cell = topics.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("映画 夏の庭", text(cell, R.id.txt_program_title));
            assertEquals("➣ 心に残る映画\n➣ 懐かしい気持ちに", text(cell, R.id.text_description));
            assertEquals("20", text(cell, R.id.text_likenumber));
            assertEquals(R.drawable.rate_star_full, star(cell, R.id.img_rate_star_3));
            assertEquals(R.drawable.rate_star_empty, star(cell, R.id.img_rate_star_4));
            // new reviews, oldest first, ten a page
            assertEquals(10, reviews.getAdapter().getItemCount());
            // The oldest review comes first, its title prefixed with "➣ ".
            assertEquals("➣ review 0", text(reviews.findViewHolderForAdapterPosition(0).itemView, R.id.txt_program_title));
            v.findViewById(R.id.btn_loadmore_newreview).performClick();
            // reviews other tests left behind count too
            idleUntil("page 2", 10000, () -> reviews.getAdapter().getItemCount() == Math.min(20, StubServer.guide.reviews.size()));
            // The load-more button asks for page 2 of the review search.
            assertEquals("2", StubServer.LAST_REQUESTS.get("/service/Program/Review/search").get("page"));
            View first = reviewers.findViewHolderForAdapterPosition(0).itemView;
            // The first reviewer is user2, shown by nickname with rank "1位".
            assertEquals(StubServer.account("user2").nickname, text(first, R.id.txt_reviewer_name));
            assertEquals("1位", text(first, R.id.txt_reviewer_top));

            // Cleared so the wait below only passes on requests made by the pull-to-refresh.
            StubServer.LAST_REQUESTS.clear();
            pull(v.findViewById(R.id.scrollview_home), 600);
            // The refresh starts over: reviews fall back to a single page of ten, requested as
            // page 1, and the reviewer block is fetched again.
            idleUntil("the reload", 20000, () -> StubServer.LAST_REQUESTS.containsKey("/service/Site/Feature/reviewer")
                    && reviews.getAdapter().getItemCount() == 10 && topics.getAdapter().getItemCount() == 10);
            assertEquals("1", StubServer.LAST_REQUESTS.get("/service/Program/Review/search").get("page"));

            topics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_program_title).performClick();
            Intent opened = TestSupport.nextStarted(main, 5000);
            assertEquals(ProgramActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals("G0201", ((Program) opened.getSerializableExtra("program_info")).gtvid);
            assertEquals(GiraffePlayer.STREAMING_TYPE_VOD, opened.getIntExtra("streaming_type", -1));

            // the action dialog: checked on the terminal, then protected
            View button = topics.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_add_favorite);
            button.performClick();
            // The action dialog's protect button; the wait then passes once the stub server holds
            // G0201 in the account's protected ids.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_action_protect).performClick();
            idleUntil("protected", 10000, () -> protectedIds.contains("G0201"));
            assertEquals("check", StubServer.LAST_REQUESTS.get("/gapi/v4/Program/#check").get("action"));
            idleUntil("the toast", 5000, () -> main.getString(R.string.protect_success).equals(ShadowToast.getTextOfLatestToast()));
            button.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_action_download).performClick();
            // One-element array so the lambda can keep the intent: getNextStartedService hands
            // each started service out once, so a second call would miss it.
            Intent[] started = new Intent[1];
            idleUntil("the download", 10000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
            assertEquals(DownloadIntentService.class.getName(), started[0].getComponent().getClassName());
            // The download action starts DownloadIntentService with the same program as extra.
            assertEquals("G0201", ((Program) started[0].getSerializableExtra("program_info")).gtvid);

            // a failed page says so and lets go of the loading bar
            String key = ApiConstant.AUTH_KEY;
            // The static key is swapped so the next page request fails; the real key is restored
            // in finally.
            ApiConstant.AUTH_KEY = "expired";
            try {
                v.findViewById(R.id.btn_loadmore_newreview).performClick();
                idleUntil("the error", 10000, () -> main.getString(R.string.error_configuration).equals(ShadowToast.getTextOfLatestToast())
                        && v.findViewById(R.id.lay_loading_bar_home).getVisibility() == View.GONE);
            } finally {
                ApiConstant.AUTH_KEY = key;
            }
        } finally {
            // Undoes this test's edits to the shared guide and account even when an assertion
            // fails.
            StubServer.guide.reviews.removeAll(added);
            protectedIds.remove("G0201");
        }
    }

    @Test
    public void aNewReviewWhoseProgramIsGoneIsListedWithoutIt() {
        TestSupport.startServer();
        Guide.Review r = new Guide.Review();
        // created 0 makes it the oldest review, so it becomes the first row.
        r.id = "T-gone"; r.gid = "user2"; r.gtvid = "G-gone"; r.title = "gone"; r.text = "text"; r.created = 0;
        StubServer.guide.reviews.add(r);
        try {
            MainActivity main = TestSupport.openMain("user1", "pass1").get();
            RecyclerView reviews = show(main, 0, HomeFragment.class).getView().findViewById(R.id.recyclerView_newreview);
            idleUntil("the reviews", 20000, () -> reviews.findViewHolderForAdapterPosition(0) != null);
            View row = reviews.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("➣ gone", text(row, R.id.txt_program_title));
            // Its program is missing from the guide, so the row has no review content and clicking
            // it starts nothing.
            assertEquals("", text(row, R.id.txt_review_content));
            row.findViewById(R.id.txt_program_title).performClick();
            // Runs queued main-looper work so any started activity would be recorded before the
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            StubServer.guide.reviews.remove(r);
        }
    }

    @Test
    public void genreDetailShowsRecordedProgramsNarrowedBySmallGenreAndPaged() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        RecyclerView grid = show(main, 1, GenreFragment.class).getView().findViewById(R.id.recview_genre);
        idleUntil("the genres", 5000, () -> grid.getChildCount() > 0);
        String[] big = main.getResources().getStringArray(R.array.big_genre);
        // One grid cell per big_genre entry; cell 0 opens GenreDetailActivity.
        assertEquals(big.length, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_genre_item).performClick();
        Intent intent = TestSupport.nextStarted(main, 5000);
        assertEquals(GenreDetailActivity.class.getName(), intent.getComponent().getClassName());

        // Robolectric only records started intents, so the detail screen is built here from the
        // recorded intent.
        GenreDetailActivity detail = Robolectric.buildActivity(GenreDetailActivity.class, intent).setup().get();
        assertEquals(big[0], detail.getSupportActionBar().getTitle());
        RecyclerView smalls = detail.findViewById(R.id.rec_small_genre), list = detail.findViewById(R.id.rec_program_genre);
        // news / general: the recorded one; those on air are not recorded yet
        idleUntil("the programs", 10000, () -> list.getChildCount() == 1);
        assertEquals("朝のニュース", text(list.getChildAt(0), R.id.txt_np_title));
        idleUntil("the chips", 5000, () -> smalls.getChildCount() > 1);
        // Chip position 1 sends genre2_no "1" and narrows the list to the weather program.
        smalls.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_small_genre_item).performClick();
        idleUntil("the weather", 10000, () -> list.getChildCount() == 1 && "お天気情報".equals(text(list.getChildAt(0), R.id.txt_np_title)));
        assertEquals("1", StubServer.LAST_REQUESTS.get("/service/Program/Search/search").get("genre2_no"));

        // the next page is empty: the list stays and "load more" goes
        View more = detail.findViewById(R.id.loadmore_genre_program_btn);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idleUntil("the end", 10000, () -> more.getVisibility() == View.GONE);
        assertEquals("2", StubServer.LAST_REQUESTS.get("/service/Program/Search/search").get("page"));
        assertEquals(1, list.getAdapter().getItemCount());
        // The loading bar is hidden again after the empty page.
        assertEquals(View.GONE, detail.findViewById(R.id.lay_loading_bar_genre).getVisibility());

        list.getChildAt(0).findViewById(R.id.txt_np_title).performClick();
        Intent opened = TestSupport.nextStarted(detail, 5000);
        assertEquals(ProgramActivity.class.getName(), opened.getComponent().getClassName());
        // The remaining row is G0103, opened in ProgramActivity.
        assertEquals("G0103", ((Program) opened.getSerializableExtra("program_info")).gtvid);

        // a failed search offers the reconnect dialog
        String key = ApiConstant.AUTH_KEY;
        // With the key swapped, searching chip 0 must bring up the reconnect dialog; the key is
        // restored in finally.
        ApiConstant.AUTH_KEY = "expired";
        try {
            smalls.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_small_genre_item).performClick();
            HistoryTest.failureDialog(null);
        } finally {
            ApiConstant.AUTH_KEY = key;
        }
    }

    @Test
    public void favoritesListSortsReloadsAndUnprotects() {
        TestSupport.startServer();
        Set<String> ids = StubServer.account("user1").protectedIds;
        // The protected set is replaced by three known programs and emptied again in finally.
        ids.clear();
        ids.addAll(List.of("G0101", "G0201", "G0301"));
        try {
            MainActivity main = TestSupport.openMain("user1", "pass1").get();
            View v = show(main, 2, FavoriteFragment.class).getView();
            RecyclerView list = v.findViewById(R.id.rec_fav_programs);
            idleUntil("the favorites", 10000, () -> list.getChildCount() == 3);
            // The favorites list comes from the search call with search_type "favorite"; three
            // rows are fewer than a page, so load-more stays hidden.
            assertEquals("favorite", StubServer.LAST_REQUESTS.get("/service/Program/Search/search").get("search_type"));
            assertEquals(View.GONE, v.findViewById(R.id.btn_fav_load_more).getVisibility());
            // Rows before any sort: G0301, G0201, G0101; the first label reverses them and the
            // second gives G0201, G0301, G0101, compared as titles from the guide.
            assertEquals(titles("G0301", "G0201", "G0101"), shown(list));
            sortBy(v, "日付の古い順");
            assertEquals(titles("G0101", "G0201", "G0301"), shown(list));
            sortBy(v, "いいね順");
            assertEquals(titles("G0201", "G0301", "G0101"), shown(list));

            // unprotect the first row: it goes, and the reload brings one protected elsewhere meanwhile
            ids.add("G0102");
            // Row 0 is G0201 after the last sort; the dialog's protect button on an already
            // protected program removes it.
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_fav_add_fav).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_action_protect).performClick();
            // shown returns an empty list while a row is unbound, so the wait retries instead of
            // failing.
            idleUntil("the reload", 10000, () -> shown(list).equals(titles("G0102", "G0301", "G0101")));
            assertFalse(ids.contains("G0201"));

            ids.add("G0202");
            pull(v.findViewById(R.id.fav_scroll), 600);
            // Pulling the list reloads it, picking up G0202 for four rows.
            idleUntil("the pull", 10000, () -> list.getAdapter().getItemCount() == 4);

            // a protect change elsewhere reloads: here, to an empty list
            ids.clear();
            // A local broadcast with action "Protect_success" alone triggers the reload.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Protect_success"));
            idleUntil("the empty list", 10000, () -> list.getAdapter().getItemCount() == 0);
            assertEquals(View.GONE, v.findViewById(R.id.lay_loading_bar_fav).getVisibility());

            // a failed reload says so and lets go of the loading bar
            String key = ApiConstant.AUTH_KEY;
            ApiConstant.AUTH_KEY = "expired";
            try {
                LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Protect_success"));
                idleUntil("the error", 10000, () -> main.getString(R.string.error_configuration).equals(ShadowToast.getTextOfLatestToast())
                        && v.findViewById(R.id.lay_loading_bar_fav).getVisibility() == View.GONE);
            } finally {
                ApiConstant.AUTH_KEY = key;
            }
        } finally {
            // Leaves no protected programs behind for later tests.
            ids.clear();
        }
    }

    @Test
    public void aFullPageOfFavoritesOffersTheNext() {
        TestSupport.startServer();
        List<Guide.Program> extra = new ArrayList<>();
        // 21 programs, one more than the 20-row page, on the first channel, each a minute long and
        // starting a minute apart going back from an hour before t0: F0 at t0 - 3600, F20 at t0 -
        // 4800.
        for (int i = 0; i < 21; i++) {
            Guide.Program p = new Guide.Program();
            p.gtvid = "F" + i; p.title = "program " + i; p.description = ""; p.channel = StubServer.guide.channels.get(0);
            p.start = StubServer.guide.t0 - 3600 - i * 60; p.end = p.start + 60;
            extra.add(p);
        }
        StubServer.guide.programs.addAll(extra);
        Set<String> ids = StubServer.account("user1").protectedIds;
        ids.clear();
        // Only these 21 are protected, so the favorites list holds exactly them.
        extra.forEach(p -> ids.add(p.gtvid));
        try {
            View v = show(TestSupport.openMain("user1", "pass1").get(), 2, FavoriteFragment.class).getView();
            RecyclerView list = v.findViewById(R.id.rec_fav_programs);
            View more = v.findViewById(R.id.btn_fav_load_more);
            // A full first page of 20 shows load-more; page 2 brings the last row and hides the
            // button.
            idleUntil("a full page", 10000, () -> list.getAdapter().getItemCount() == 20 && more.getVisibility() == View.VISIBLE);
            more.performClick();
            idleUntil("the next page", 10000, () -> list.getAdapter().getItemCount() == 21 && more.getVisibility() == View.GONE);
            assertEquals("2", StubServer.LAST_REQUESTS.get("/service/Program/Search/search").get("page"));
        } finally {
            StubServer.guide.programs.removeAll(extra);
            ids.clear();
        }
    }

    /**
     * First notification whose element 0 equals the category; element 1 is the banner text and 2
     * the link, and get throws if no row matches.
     */
    static String[] notice(String idInfo) {
        return StubServer.guide.notifications.stream().filter(n -> n[0].equals(idInfo)).findFirst().get();
    }

    static void assertBrowser(MainActivity main, String url) {
        Intent open = TestSupport.nextStarted(main, 5000);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
    }

    static TextView banner(Fragment page) {
        return page.getView().findViewById(R.id.txt_notification);
    }

    /**
     * First attached fragment of the type, or null while none is attached yet, which lets callers
     * poll it inside idleUntil.
     */
    static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** Selects the tab and waits for its page's view. */
    static <T extends Fragment> T show(MainActivity main, int tab, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        idleUntil(type.getSimpleName(), 10000, () -> find(main, type) != null && find(main, type).getView() != null);
        return find(main, type);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource the ImageView was created from, read through the Robolectric shadow,
     * e.g. R.drawable.rate_star_full.
     */
    static int star(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Titles from the guide in the order of the given ids, for comparison with shown.
     */
    static List<String> titles(String... gtvids) {
        List<String> titles = new ArrayList<>();
        for (String id : gtvids) titles.add(StubServer.guide.program(id).title);
        return titles;
    }

    /**
     * Rows' favorite titles in adapter order; if any row has no bound holder the result is empty,
     * so idleUntil predicates retry instead of throwing.
     */
    static List<String> shown(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h == null) return List.of();
            ids.add(text(h.itemView, R.id.txt_fav_title));
        }
        return ids;
    }

    /** Drags the view down by dy pixels from its top and lets go. */
    public static void pull(View view, int dy) {
        // All events share one down time and step 1 ms apart, with the release at + 9.
        long t = SystemClock.uptimeMillis();
        // For dy = 600 the finger goes 10, 40, 310, 610, ending dy below where it started.
        int[] ys = {10, 40, 10 + dy / 2, 10 + dy};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, ys[0], 0));
        for (int i = 1; i < ys.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, ys[i], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 10, ys[ys.length - 1], 0));
    }

    /** Picks the sort menu's entry with the label. */
    public static void sortBy(View page, String label) {
        page.findViewById(R.id.btn_sort_setting).performClick();
        // The sort button opens a popup window; its ListView is found by walking the content view.
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Linear search for the label; a label missing from the menu runs past the end and getItem
        // throws.
        int position = 0;
        while (!label.contentEquals(((MenuItem) menu.getAdapter().getItem(position)).getTitle())) position++;
        // The click goes through the ListView with no item view; idling the main looper then
        // applies the sort before callers read the list.
        menu.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first ListView at or below v, or null.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }
}
