/*
 * Drives the download feature under Robolectric against StubServer. It starts
 * DownloadIntentService from a program row and watches its local broadcasts and notification, then
 * checks the files in the download directory and the row's state in the downloads table. It also
 * covers the Downloads tab's sort and delete flow, offline play through LocalStreamingService and
 * saved resume positions. setUp registers one recorder of download broadcasts, and tearDown
 * destroys every service built by run, deletes the programs' files and removes the folders setUp
 * had to create. The helpers stored and state seed and read the table through DBHelper, and row
 * and title lay a RecyclerView out at a fixed size so its children can be searched.
 */
package com.ixvitro.tvapp.Service;

import static com.ixvitro.tvapp.TestSupport.idleUntil;
import static com.ixvitro.tvapp.TestSupport.logIn;
import static com.ixvitro.tvapp.TestSupport.nextStarted;
import static com.ixvitro.tvapp.TestSupport.openMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvitro.tvapp.Activities.GenreDetailActivity;
import com.ixvitro.tvapp.Activities.MainActivity;
import com.ixvitro.tvapp.Activities.OfflinePlayActivity;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Fragments.TabsTest;
import com.ixvitro.tvapp.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.server.Guide;
import stubs.server.StubServer;
import stubs.server.Terminal;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/** Downloads from the stand-in terminal, the Downloads tab, offline play through the local server, and offline mode. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Folder the download writes into: each program's stream is a file named by its gtvid, and its
     * playlist is the gtvid plus .m3u8.
     */
    private static final File DIR = new File(Constant.DOWNLOAD_DIRECTORY);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the received download broadcasts in arrival order, so tests can check which came
     * first and whether an end or failure arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Services built by run, kept so tearDown can destroy each one after the test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Folders that were missing before setUp, outermost first, so tearDown removes only what the
     * test made.
     */
    private final List<File> created = new ArrayList<>();

    @Before
    public void setUp() {
        // Walks up from DIR to the first existing ancestor, inserting each missing folder at the
        // front. For a missing a/b/c under an existing a, the list becomes [a/b, a/b/c].
        for (File f = DIR; !f.exists(); f = f.getParentFile()) created.add(0, f);
        // mkdirs must come after the walk; run first, every folder would already exist and none
        // would be recorded for removal.
        DIR.mkdirs();
        IntentFilter filter = new IntentFilter();
        // An action not added here never reaches broadcasts, so tests can only see start,
        // progress, end and the two failure kinds.
        for (String action : new String[] {"Download_Start", "Progress_Update", "Download_End", "Download_Failure", "Download_failure_program_not_recorded"})
            filter.addAction(action);
        // Registered on the application's LocalBroadcastManager, which delivers on the main
        // looper, so tests idle the looper before reading broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy(); // stops the local server
        // Removes the stream and playlist of each program the tests seed or download, so a later
        // test never sees leftover files.
        for (String gtvid : new String[] {"G0101", "G0104", "G0201"}) {
            new File(DIR, gtvid).delete();
            new File(DIR, gtvid + ".m3u8").delete();
        }
        // Deletes the created folders deepest first, since File.delete fails on a folder that
        // still holds anything.
        for (int i = created.size() - 1; i >= 0; i--) created.get(i).delete();
    }

    @Test
    public void downloadFromAListReachesDownloadedWithBothFiles() throws Exception {
        // Threads alive before the test, so the final loop waits only on timers started during it.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity main = openMain("user1", "pass1").get();
        GenreDetailActivity genre = Robolectric.buildActivity(GenreDetailActivity.class, GenreDetailActivity.newInstance(main, 0)).setup().get();
        RecyclerView list = genre.findViewById(R.id.rec_program_genre);
        // The list fills after setup, so the row is waited for before its button is clicked.
        idleUntil("the recorded news", 30000, () -> row(list, R.id.txt_np_title, "朝のニュース") != null);
        // The row's button opens the action dialog; its download button only queues a start of
        // DownloadIntentService in the shadow and does not run it.
        row(list, R.id.txt_np_title, "朝のニュース").findViewById(R.id.btn_np_add_fav).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action_download).performClick();
        // startedService drains queued start intents until one targets the service, so intents for
        // other services are consumed and lost.
        Intent download = startedService(DownloadIntentService.class);
        String gtvid = ((Program) download.getSerializableExtra("program_info")).gtvid;
        assertEquals("G0101", gtvid);

        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // Tab 3 holds the Downloads list; before the service runs, the new row shows the
        // building-file progress.
        RecyclerView downloads = main.findViewById(R.id.rec_downloading_programs);
        assertEquals(View.VISIBLE, row(downloads, R.id.txt_fav_title, "朝のニュース").findViewById(R.id.progress_title_building_file).getVisibility());

        // The service runs only from here, so what follows reflects its work rather than the
        // click.
        run(DownloadIntentService.class, download);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification with id 42, which the service posts while downloading.
        idleUntil("the progress notification", 10000, () -> shadowOf(notifications).getNotification(42) != null);
        idleUntil("the end of the download", 30000, () -> broadcasts.contains("Download_End"));

        // Start must be the first broadcast, with progress updates arriving before the end.
        assertEquals("Download_Start", broadcasts.get(0));
        assertTrue(broadcasts.contains("Progress_Update"));
        // State 1 is what updateProgramToDownloadedState sets, so the row now reads as downloaded.
        assertEquals(1, state(gtvid));
        // The saved playlist points its segments at playdownload/ paths, the form the local server
        // is asked for in the offline test.
        assertTrue(Files.readString(new File(DIR, gtvid + ".m3u8").toPath()).contains("playdownload/"));
        // The stream must exceed 3 * 188 * 40 = 22560 bytes, so an empty or cut-short file fails.
        assertTrue(new File(DIR, gtvid).length() > 3 * 188 * 40);
        View row = row(downloads, R.id.txt_fav_title, "朝のニュース");
        assertEquals(View.GONE, row.findViewById(R.id.progress_title_building_file).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.progress_percentage_value).getVisibility());
        // Waits until the post to the action path carries this gtvid as data, then checks its
        // action parameter.
        idleUntil("the download action", 10000, () -> StubServer.LAST_REQUESTS.containsKey("/service/Site/Action/post")
                && gtvid.equals(StubServer.LAST_REQUESTS.get("/service/Site/Action/post").get("data")));
        assertEquals("download", StubServer.LAST_REQUESTS.get("/service/Site/Action/post").get("action"));
        for (Thread t : Thread.getAllStackTraces().keySet()) { // the download's timers end with it
            // Threads that existed before the test, or whose names do not start with Timer-, are
            // skipped.
            if (before.contains(t) || !t.getName().startsWith("Timer-")) continue;
            // Each new timer thread gets up to 5 s to end; one still alive after that fails the
            // test under its own name.
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
    }

    @Test
    public void aPlaylistThatCannotBeSavedFailsTheDownloadWithoutTheStream() {
        logIn("user1", "pass1");
        Program program = stored("G0101", false);
        assertTrue(new File(DIR, "G0101.m3u8").mkdir()); // a folder in the playlist's place
        DownloadIntentService service = run(DownloadIntentService.class, new Intent(app, DownloadIntentService.class).putExtra("program_info", program));
        // Waits until the service has stopped itself, then idles the looper so any broadcasts it
        // sent are delivered.
        idleUntil("the end of the service's work", 20000, () -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast arrives: with the playlist unwritable, no start or progress is
        // sent, and the failure comes as the not-recorded kind.
        assertEquals(List.of("Download_failure_program_not_recorded"), broadcasts);
        // state returns -1 because the failure removed the row from the table.
        assertEquals(-1, state("G0101"));
        // Once the playlist fails, the stream file is never created.
        assertFalse(new File(DIR, "G0101").exists());
    }

    @Test
    public void programNotRecordedFailsAndItsRowIsRemoved() {
        MainActivity main = openMain("user1", "pass1").get();
        // The titled row in this list is a program the server cannot yet provide as a recording,
        // so its download must fail.
        RecyclerView onAir = main.findViewById(R.id.rec_his_programs);
        idleUntil("the program on air", 30000, () -> row(onAir, R.id.txt_np_title, "お昼のニュース") != null);
        row(onAir, R.id.txt_np_title, "お昼のニュース").findViewById(R.id.btn_np_add_fav).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action_download).performClick();
        Intent download = startedService(DownloadIntentService.class);
        Program program = (Program) download.getSerializableExtra("program_info");
        // The row is stored with state 0, not yet downloaded, as soon as the dialog's download
        // button is pressed and before the service runs.
        assertEquals(0, state(program.gtvid));

        run(DownloadIntentService.class, download);
        idleUntil("the failure", 20000, () -> broadcasts.contains("Download_failure_program_not_recorded"));

        // The failure deletes the row, so state reports -1.
        assertEquals(-1, state(program.gtvid));
        // endsWith leaves room for text before the failure message in the toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(app.getString(R.string.download_video_failed_due_to_not_recorded_program)));
    }

    @Test
    public void downloadsTabSortsAndDeletesAfterAskingButNotWhileDownloading() throws Exception {
        // G0101 is seeded downloaded (state 1) and G0201 not yet (state 0), as rows user4's
        // Downloads tab will list.
        Program done = stored("G0101", true), downloading = stored("G0201", false);
        File ts = new File(DIR, "G0101"), m3u8 = new File(DIR, "G0101.m3u8");
        // Gives the finished program both of its files, so deleting it can be shown to remove
        // them.
        Files.write(ts.toPath(), new byte[16]);
        Files.write(m3u8.toPath(), new byte[16]);
        MainActivity main = openMain("user4", "pass4").get();
        RecyclerView downloads = main.findViewById(R.id.rec_downloading_programs);
        // In the default order G0201 comes first; the oldest-first sort then puts G0101 on top.
        assertEquals(downloading.title, title(downloads, 0));
        TabsTest.sortBy(main.findViewById(android.R.id.content), "日付の古い順");
        assertEquals(done.title, title(downloads, 0));

        // On a downloaded row this button opens a confirmation dialog before anything is deleted.
        row(downloads, R.id.txt_fav_title, done.title).findViewById(R.id.btn_fav_add_fav).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Still 1 while the dialog is open, so the delete waits for confirmation.
        assertEquals(1, state(done.gtvid));
        // a download starts while the dialog is open: the list is reloaded in its first order
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("Download_Start").putExtra("program_info", downloading));
        // Idling delivers the start broadcast so the tab reloads before the order is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(downloading.title, title(downloads, 0));

        // On a row still in state 0, the same button only shows a toast and keeps the row.
        row(downloads, R.id.txt_fav_title, downloading.title).findViewById(R.id.btn_fav_add_fav).performClick();
        assertEquals(app.getString(R.string.toast_cannot_be_deleted_during_download), ShadowToast.getTextOfLatestToast());
        assertEquals(0, state(downloading.gtvid));

        // Confirming removes G0101's row and both of its files; G0201 keeps its state and its row.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-1, state(done.gtvid));
        assertEquals(0, state(downloading.gtvid));
        assertFalse(ts.exists() || m3u8.exists());
        assertEquals(null, row(downloads, R.id.txt_fav_title, done.title));
        assertNotNull(row(downloads, R.id.txt_fav_title, downloading.title));
    }

    @Test
    public void offlineModeShowsOnlyDownloadsAndPlaysDecryptedSegmentsWithoutTheServer() throws Exception {
        // Downloads G0101 under user1's session, so user4 later finds a finished download.
        openMain("user1", "pass1");
        Program program = stored("G0101", false);
        run(DownloadIntentService.class, new Intent(app, DownloadIntentService.class).putExtra("program_info", program));
        idleUntil("the download", 30000, () -> state("G0101") == 1);

        // With user4's login the app comes up offline, its pager on the Downloads page at index 3.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn("user4", "pass4")).setup().get();
        assertEquals(ApiConstant.CONNECT_TYPE_OFFLINE, ApiConstant.CURRENT_CONNECT_TYPE);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(app.getString(R.string.downloads), main.getSupportActionBar().getTitle());

        // Cleared so the final check sees only requests made during offline play.
        StubServer.LAST_REQUESTS.clear();
        // Tapping the title starts LocalStreamingService, which run then creates and starts,
        // before OfflinePlayActivity is opened.
        row(main.findViewById(R.id.rec_downloading_programs), R.id.txt_fav_title, program.title).findViewById(R.id.txt_fav_title).performClick();
        run(LocalStreamingService.class, startedService(LocalStreamingService.class));
        Intent open = nextStarted(main, 5000);
        OfflinePlayActivity play = Robolectric.buildActivity(OfflinePlayActivity.class, open).setup().get();
        // The private url field shows what the player was given to play.
        String url = ReflectionHelpers.getField(player(play), "url");
        assertEquals("http://127.0.0.1:" + Constant.LOCAL_STREAMING_PORT + "/G0101.m3u8", url);

        int segment = 0;
        // Each playdownload/ line is resolved against the playlist URL and must come back
        // byte-equal to the plain segment, so the local server serves decrypted data.
        for (String line : new String(fetch(url), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("playdownload/"))
                assertArrayEquals("segment " + segment, recorded("G0101", segment++), fetch(new URL(new URL(url), line).toString()));
        }
        // Exactly three segments are expected for G0101.
        assertEquals(3, segment);
        // No request under /gapi/ or /service/ may reach StubServer after the clear, so offline
        // play needs no server.
        assertFalse(StubServer.LAST_REQUESTS.keySet().stream().anyMatch(path -> path.startsWith("/gapi/") || path.startsWith("/service/")));
    }

    @Test
    public void resumePositionIsSavedOnTaskRemovalAndOnCloseAndRestored() {
        // Both programs are seeded as downloaded, so each can be played offline.
        Program first = stored("G0101", true), second = stored("G0201", true);
        // A plain activity is the caller passed to newInstance for the play intent.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs the local server so the player's URLs resolve; its onTaskRemoved is called directly
        // below.
        LocalStreamingService server = run(LocalStreamingService.class, new Intent(app, LocalStreamingService.class));
        ActivityController<OfflinePlayActivity> play = Robolectric.buildActivity(OfflinePlayActivity.class, OfflinePlayActivity.newInstance(from, first, 0)).setup();
        GiraffePlayer player = player(play.get());
        // With no position saved yet, the first play starts at 0.
        assertEquals(0, (int) ReflectionHelpers.getField(player, "position"));

        // Five seconds of virtual time advance playback, so the saved position falls within [5000,
        // 6000) ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Removing the task saves the playing program's position through DBHelper.
        server.onTaskRemoved(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        int saved = new DBHelper(app).getCurrentPosition(first.gtvid);
        assertTrue(saved >= 5000 && saved < 6000);

        // Choosing the second program from the next-program list points the player at its playlist
        // and saves the first program's position again, no earlier than at task removal.
        row(play.get().findViewById(R.id.recview_next_program), R.id.txt_np_title, second.title).findViewById(R.id.txt_np_title).performClick();
        assertEquals("http://127.0.0.1:" + Constant.LOCAL_STREAMING_PORT + "/G0201.m3u8", ReflectionHelpers.getField(player, "url"));
        int switchedAt = new DBHelper(app).getCurrentPosition(first.gtvid);
        assertTrue(switchedAt >= saved && switchedAt < 6000);
        // Two more seconds play G0201 before the activity is paused, stopped and destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        play.pause().stop().destroy();
        // Closing saves G0201's position within [2000, 3000) ms and stops LocalStreamingService.
        int closedAt = new DBHelper(app).getCurrentPosition(second.gtvid);
        assertTrue(closedAt >= 2000 && closedAt < 3000);
        assertEquals(LocalStreamingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Reopening the first program must resume at the position saved when it was switched away.
        play = Robolectric.buildActivity(OfflinePlayActivity.class, OfflinePlayActivity.newInstance(from, first, 0)).setup();
        assertEquals(switchedAt, (int) ReflectionHelpers.getField(player(play.get()), "position"));
    }

    /** A row of the stand-in's guide in the downloads table, as a download action stores it; downloaded or not yet. */
    private Program stored(String gtvid, boolean downloaded) {
        // Starts StubServer if needed, so its guide can be read.
        StubServer.startOnce();
        Guide.Program g = StubServer.guide.program(gtvid);
        Program p = new Program();
        p.gtvid = gtvid;
        p.title = g.title;
        // The guide start in seconds is turned into Date milliseconds and formatted in the JVM's
        // default time zone.
        p.startdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(g.start * 1000));
        p.starttime = String.valueOf(g.start);
        p.endtime = String.valueOf(g.end);
        // tsid10 is parsed from the guide's text, so a non-numeric value throws
        // NumberFormatException.
        p.tsid10 = Integer.parseInt(g.channel.tsid10);
        p.service_type = 1;
        DBHelper db = new DBHelper(app);
        // Stored as a new download row in state 0, unless it is marked downloaded next.
        db.addProgram(p);
        if (downloaded) db.updateProgramToDownloadedState(gtvid);
        return p;
    }

    /** The row's program_state, or -1 when the downloads table has no row. */
    private int state(String gtvid) {
        // The first row with a matching gtvid decides the result.
        for (Program p : new DBHelper(app).getPrograms("test"))
            if (p.gtvid.equals(gtvid)) return p.program_state;
        return -1;
    }

    private Intent startedService(Class<?> type) {
        // Each call removes one intent from the shadow's queue, so skipped intents cannot be read
        // again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the service as the system does for a start request. */
    private <T extends android.app.Service> T run(Class<T> type, Intent intent) {
        // create followed by startCommand with flags 0 and start id 1 matches a service's first
        // start.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    private static GiraffePlayer player(OfflinePlayActivity activity) {
        // giraffePlayer is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(activity, "giraffePlayer");
    }

    /** The laid-out row whose title view shows the title, or null. */
    private static View row(RecyclerView list, int titleId, String title) {
        // RecyclerView attaches children only after measure and layout, so only rows within the
        // 20000-pixel height are searched.
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(titleId)).getText().toString())) return row;
        }
        return null;
    }

    /** The plain TS segment the stand-in terminal made and encrypted for the download. */
    private static byte[] recorded(String gtvid, int segment) {
        // Calls Terminal's static ts method by reflection to rebuild the plain bytes of the
        // numbered segment for the gtvid.
        return ReflectionHelpers.callStaticMethod(Terminal.class, "ts", ClassParameter.from(String.class, gtvid), ClassParameter.from(int.class, segment));
    }

    private static void layOut(RecyclerView list) {
        // Exact 1080 by 20000 px specs make the list tall enough to bind many rows at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The title of the row at the position in the downloads list. */
    private static String title(RecyclerView list, int position) {
        layOut(list);
        // position counts laid-out children, which line up with list positions because the list is
        // never scrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.txt_fav_title)).getText().toString();
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the HTTP stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
