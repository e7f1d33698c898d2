/*
 * Calls each IxvitroApiInterface method through ApiManager.getIxvitroApi() against StubServer and
 * checks the parsed results. A call hands a fresh Answer to the API, then idles the main looper
 * until the handler has a success or a failure code. logIn comes first in most tests: it stores
 * the auth key, the tsids, the gid and the GTV session in static ApiConstant fields that later
 * calls read, so calls act for the account logged in last. Two tests remove what they added to
 * StubServer's data before ending.
 */
package com.ixvitro.tvapp.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiProcess;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Api.common.IxvitroApiInterface;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.Data.Model.ReviewerInfo;
import com.ixvitro.tvapp.Data.Results.ChannelsResult;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.FavoriteServerResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.LogInResult;
import com.ixvitro.tvapp.Data.Results.PostReviewResult;
import com.ixvitro.tvapp.Data.Results.ProgramInfoResult;
import com.ixvitro.tvapp.Data.Results.RecordDateResult;
import com.ixvitro.tvapp.Data.Results.ReviewResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.Data.Results.SystemInfoGetResult;
import com.ixvitro.tvapp.Data.Results.TopReviewersResult;
import com.ixvitro.tvapp.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Every kind of API call through ApiManager.getIxvitroApi(), answered by the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    /** Records the one answer a call gets. */
    private static class Answer extends ApiEventHandler {
        /**
         * -1 means no answer yet, and call waits on it; a success is recorded as 200, while a
         * failure keeps the server's own code.
         */
        int code = -1;
        String message;
        ApiResult result;

        @Override
        public void onSuccess(ApiResult apiResult) {
            result = apiResult;
            code = 200;
        }

        @Override
        public void onFailure(int code, String message) {
            this.message = message;
            this.code = code;
        }

        Object get(String key) {
            // Fails with the failure message when the call did not succeed, then reads one entry
            // of the result's data map by key, e.g. "login" after loginServer.
            assertEquals("answer: " + message, 200, code);
            return result.data.get(key);
        }
    }

    /**
     * One API instance for all tests; calls such as checkAuthKey pick up later changes to
     * ApiConstant, as loginSessionAndProbe shows.
     */
    private static final IxvitroApiInterface api = ApiManager.getIxvitroApi();

    @BeforeClass
    public static void startServer() {
        // The server must be up before the first API call of the class.
        StubServer.startOnce();
    }

    /** Makes the call and idles the main looper until its handler got the answer. */
    private static Answer call(Consumer<Answer> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        // Real time, not looper time: the answer comes over the network, each idle runs the
        // callbacks posted to the main looper so far, and the 5 ms sleep keeps the loop from
        // spinning.
        long end = System.currentTimeMillis() + 30000;
        while (answer.code == -1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A missing answer fails here rather than as a null result later.
        assertTrue("no answer in time", answer.code != -1);
        return answer;
    }

    /** Logs in as the app does and keeps the auth key, tsids and the session for the calls that follow. */
    private static LogInResult logIn(String gid, String password) throws InterruptedException {
        // The login answer comes first; its authkey and tsids go into ApiConstant before
        // getGtvSession is called.
        LogInResult login = (LogInResult) call(h -> api.loginServer(gid, password, "json", h)).get("login");
        ApiConstant.AUTH_KEY = login.authkey;
        ApiConstant.TSIDS = login.tsidString;
        ApiConstant.GID = gid;
        ApiConstant.GTV_SESSION = ((GtvSessionResult) call(h -> api.getGtvSession(gid, password, h)).get("gtvsession")).gtvsession;
        return login;
    }

    private static SearchResult search(String keyword, String starttime, String sort, int page, int num, String type)
            throws InterruptedException {
        // Passes -1 or null for the filters these tests leave out; searchFiltersSortsAndPages sets
        // the fourth argument directly to filter by genre.
        return (SearchResult) call(h -> api.search("json", ApiConstant.TSIDS, keyword, -1, -1, starttime, null, -1, -1,
                sort, page, num, type, h)).get("search");
    }

    @Test
    public void loginSessionAndProbe() throws InterruptedException {
        // A wrong password is a failure with code 400, not a success with an error inside.
        assertEquals(400, call(h -> api.loginServer("user1", "wrong", "json", h)).code);

        LogInResult login = logIn("user1", "pass1");
        assertEquals("localhost", login.gtvinfo.private_ip);
        assertEquals(login.authkey, ((LogInResult) call(h -> api.checkAuthKey("json", h)).get("login")).authkey);
        // An auth key that was never issued makes checkAuthKey fail with 400; the next logIn
        // replaces it.
        ApiConstant.AUTH_KEY = "not-issued";
        assertEquals(400, call(h -> api.checkAuthKey("json", h)).code);

        GtvSessionResult session = (GtvSessionResult) call(h -> api.checkGtvSession("user1", ApiConstant.GTV_SESSION, h)).get("gtvsession");
        assertTrue(session.session_available);
        // An unknown session is still a success, with session_available false.
        session = (GtvSessionResult) call(h -> api.checkGtvSession("user1", "unknown", h)).get("gtvsession");
        assertFalse(session.session_available);

        // The probe is the terminal's IP and regkey10 joined by a slash.
        String probe = login.gtvinfo.private_ip + "/" + login.gtvinfo.regkey10;
        assertEquals(Boolean.TRUE, call(h -> api.checkAccessIP(probe, h, 5000)).get("Check_AccessIP"));
        LogInResult global = logIn("user2", "pass2");
        // For user2 the private address gives 500 and only the global address answers, with 20000
        // as the last argument instead of 5000.
        assertEquals(500, call(h -> api.checkAccessIP(global.gtvinfo.private_ip + "/" + global.gtvinfo.regkey10, h, 5000)).code);
        assertEquals(Boolean.TRUE, call(h -> api.checkAccessIP(global.gtvinfo.global_ip + "/" + global.gtvinfo.regkey10, h, 20000))
                .get("Check_AccessIP"));
        LogInResult p2p = logIn("user3", "pass3");
        // user3's plan has P2P enabled, with a device id in p2p_data.
        assertEquals(1, p2p.userplan.p2p_data.enable);
        assertEquals("IXVT-000333-TVREC", p2p.userplan.p2p_data.did);
    }

    /** A GET made through ApiProcess as CheckAccesIP makes it; a failed request leaves doProcess. */
    private static class Get extends ApiProcess {
        final String url;
        /**
         * Parameters passed to doGet along with the url.
         */
        final HashMap<String, Object> params = new HashMap<>();

        Get(String url) {
            this.url = url;
        }

        @Override
        public ApiResult doProcess() {
            try {
                // The whole body is parsed as one JSON object and wrapped in an ApiResult.
                return new ApiResult(new JSONObject(doGet(url, params)));
            } catch (Exception e) {
                // Any exception from doGet or the parser leaves doProcess unchecked; getResult
                // then yields the result with code 0 that the test checks.
                throw new IllegalStateException(e);
            }
        }
    }

    private static ApiResult result(ApiProcess process) throws Exception {
        // getResult runs on its own thread and the test waits at most 30 s; a timeout throws
        // TimeoutException and fails the test.
        FutureTask<ApiResult> task = new FutureTask<>(process::getResult);
        new Thread(task).start();
        return task.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void getSendsItsParametersAndEndsOnAFailure() throws Exception {
        logIn("user1", "pass1");
        Get check = new Get("https://auth.tvbox.example/service/Auth/Gtvsession/checkWithGid");
        // Sends the gid and the current session; the answer's status must be success.
        check.params.put("gid", "user1");
        check.params.put("gtvsession", ApiConstant.GTV_SESSION);
        assertEquals("success", result(check).status);
        assertEquals(0, result(new Get("https://localhost:9/")).code);
    }

    @Test
    public void searchFiltersSortsAndPages() throws InterruptedException {
        logIn("user1", "pass1");
        SearchResult first = search("ニュース", null, "std", 1, 1, "epg");
        // std returns newest first: with one program per page, page 1's start time is not before
        // page 2's.
        SearchResult second = search("ニュース", null, "std", 2, 1, "epg");
        assertTrue(first.hit >= 2);
        assertEquals(1, first.programs.length);
        assertTrue(first.programs[0].title.contains("ニュース"));
        assertTrue(Long.parseLong(first.programs[0].starttime) >= Long.parseLong(second.programs[0].starttime));

        // The subtitle type matches the keyword in subtitles, giving one program.
        SearchResult subtitles = search("日本語", null, null, 1, 10, "subtitle");
        assertEquals(1, subtitles.hit);
        assertEquals("G0301", subtitles.programs[0].gtvid);

        // Unix time in seconds, the unit of the starttime strings.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        SearchResult later = search(null, now, "sta", -1, -1, "epg");
        for (int i = 0; i < later.programs.length; i++) {
            assertTrue(Long.parseLong(later.programs[i].starttime) >= Long.parseLong(now));
            // With sta the start times must run in ascending order and none may be before now.
            assertTrue(i == 0 || later.programs[i - 1].starttime.compareTo(later.programs[i].starttime) <= 0);
        }

        // The fourth argument filters by genre: every program's first genre must have genre1_no 6.
        SearchResult movies = (SearchResult) call(h -> api.search("json", ApiConstant.TSIDS, null, 6, -1, null, null, -1, -1,
                "std", 1, 20, "epg", h)).get("search");
        assertTrue(movies.hit > 0);
        for (Program p : movies.programs) assertEquals(6, p.genre[0].genre1_no);

        SearchResult onAir = (SearchResult) call(h -> api.getNowOnAirPrograms("json", "2", "32736", h)).get("search");
        assertEquals(1, onAir.programs.length);
        // The program on air now on that service ends after now.
        assertTrue(Long.parseLong(onAir.programs[0].endtime) > Long.parseLong(now));
    }

    @Test
    public void reviewsArePostedOncePerAccountAndListed() throws InterruptedException {
        logIn("user4", "pass4");
        String title = "静かな名作", text = "森の四季の移ろいが美しく、何度でも見返したくなる番組です。";
        // user4's first review of G0202 succeeds and returns the new review_id.
        PostReviewResult posted = (PostReviewResult) call(h -> api.postReview("json", "G0202", title, text, 80, h)).get("post_review");
        assertEquals("success", posted.status);
        // A second review from the same account is answered with status already_reviewed, not a
        // failure, even with a different score.
        PostReviewResult again = (PostReviewResult) call(h -> api.postReview("json", "G0202", title, text, 60, h)).get("post_review");
        assertEquals("already_reviewed", again.status);

        ReviewResult ofProgram = (ReviewResult) call(h -> api.getProgramReviews("json", "G0202", "2", h)).get("review");
        assertEquals(1, ofProgram.hit);
        // Listed titles come back with a marker prefixed to the title as posted.
        assertEquals("➣ " + title, ofProgram.reviews[0].title);
        assertEquals("さぶろう", ofProgram.reviews[0].user.nickname);

        ReviewResult all = (ReviewResult) call(h -> api.getReviews("json", null, 1, 10, "time_a", h)).get("review");
        boolean listed = false;
        // The review must be in the full list under its id and tied to G0202.
        for (ReviewInfo r : all.reviews) listed |= r.id.equals(posted.review_id) && r.program.gtvid.equals("G0202");
        assertTrue(listed);

        TopReviewersResult top = (TopReviewersResult) call(h -> api.getTopReviewers("json", h)).get("topreviewers");
        boolean ranked = false;
        for (ReviewerInfo r : top.reviewers) ranked |= r.nickname.equals("さぶろう");
        assertTrue(ranked);

        // A resume action stores 42000, the number after the colon, and program info reports it
        // back as current_position.
        call(h -> api.registerAction("json", "resume", "G0202:42000", h)).get("status");
        ProgramInfoResult info = (ProgramInfoResult) call(h -> api.getProgramInfo("json", "G0202", h)).get("program");
        assertEquals(42000, info.program.current_position);
        // Removes the review from StubServer's guide so a later run can post it again instead of
        // getting already_reviewed.
        StubServer.guide.reviews.removeIf(r -> r.id.equals(posted.review_id));
    }

    @Test
    public void terminalKeepsItsState() throws InterruptedException {
        LogInResult login = logIn("user2", "pass2");
        // Terminal calls take no address argument; ACCESS_IP is pointed at user2's global address
        // for them.
        ApiConstant.ACCESS_IP = login.gtvinfo.global_ip;

        ChannelsResult live = (ChannelsResult) call(h -> api.getNowRecordingPrograms(h)).get("channelsResult");
        assertTrue(live.channels.length > 0);
        assertEquals("1", call(h -> api.startChannelScanning(h)).get("status"));
        // The scan start answers status "1"; the first status check fails with 400 while scanning,
        // and the second returns the channels.
        assertEquals(400, call(h -> api.checkChannelScanningStatus(h)).code);
        ChannelsResult scanned = (ChannelsResult) call(h -> api.checkChannelScanningStatus(h)).get("channelsResult");
        // Rows 0 and 3 of the scan, comma-joined in that order.
        String frequencies = scanned.channels[0].frequency + "," + scanned.channels[3].frequency;
        call(h -> api.setChannelsToRecod(h, frequencies)).get("status");
        assertEquals(frequencies, StubServer.LAST_REQUESTS.get("/gapi/v4/Tuner/#setfrq").get("frequencies"));
        live = (ChannelsResult) call(h -> api.getNowRecordingPrograms(h)).get("channelsResult");
        // Two frequencies were set, so two channels are now recording.
        assertEquals(2, live.channels.length);

        RecordDateResult dates = (RecordDateResult) call(h -> api.getRecordDate(h)).get("record_date");
        assertTrue(dates.data.length >= 2);
        // Record dates are ordered by start time.
        assertTrue(dates.data[0].start_unixtime < dates.data[1].start_unixtime);

        // G0401 has ended on the fourth channel, now recorded; G0101 too; G0203 is on a channel no longer recorded.
        ApiConstant.TSIDS = "32736,32737,32739";
        // TSIDS limits the search to the three listed services; sta sorts by start time.
        SearchResult past = search(null, null, "sta", -1, -1, "epg");
        Program[] programs = {find(past, "G0101"), find(past, "G0203"), find(past, "G0401")};
        // One check result per program, in the order sent.
        CheckResult checks = (CheckResult) call(h -> api.multiProgramAction("check", programs, h)).get("check");
        assertEquals(3, checks.data.length);
        assertEquals(1, checks.data[0].result);
        assertEquals(0, checks.data[1].result);
        assertEquals("G0401", checks.data[2].gtvid);
        assertEquals(1, checks.data[2].result);

        Program p = programs[2];
        // Called with the action "favorite", this marks G0401; the favorite search then has one
        // hit.
        CheckResult protect = (CheckResult) call(h -> api.programActionUnfavorite("favorite", p.starttime, p.endtime, p.tsid10,
                p.tsid16, p.service_type, h)).get("check");
        assertEquals(1, protect.data[0].result);
        assertEquals(1, search(null, null, null, -1, -1, "favorite").hit);

        SystemInfoGetResult system = (SystemInfoGetResult) call(h -> api.systemInfoGet(h)).get("system_info_get");
        assertEquals("2a3b4c", system.data.regkey);

        // An unknown session makes terminal calls fail with 400.
        ApiConstant.GTV_SESSION = "unknown";
        assertEquals(400, call(h -> api.getNowRecordingPrograms(h)).code);
    }

    private static Program find(SearchResult result, String gtvid) {
        // Linear search by gtvid; a missing program fails the test with its id.
        for (Program p : result.programs) if (p.gtvid.equals(gtvid)) return p;
        throw new AssertionError(gtvid + " not found");
    }

    @Test
    public void favoriteServerChecksTheToken() throws InterruptedException {
        LogInResult login = logIn("user1", "pass1");
        // programActionFavorite takes the regkey and the program id.
        FavoriteServerResult reserved = (FavoriteServerResult) call(h -> api.programActionFavorite(login.gtvinfo.regkey, "G0105", h))
                .get("favoriteServerResult");
        assertEquals("1", reserved.status);
        // The server keeps the IxvitroToken it received; it must equal Utils.md5 over a fixed
        // prefix followed by the regkey.
        assertEquals(Utils.md5("YOUR_TOKEN_SECRET" + login.gtvinfo.regkey),
                StubServer.LAST_REQUESTS.get("/service/Program/GtvFavorite/favorite").get("IxvitroToken"));
        assertNotNull(find(search(null, null, null, -1, -1, "favorite"), "G0105"));
        // A regkey that does not match the account gets 400.
        assertEquals(400, call(h -> api.programActionFavorite("abcdef", "G0105", h)).code);
        // Undoes the reservation so G0105 is not left among user1's favorites.
        StubServer.account("user1").protectedIds.remove("G0105");
    }
}
