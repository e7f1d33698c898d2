/*
 * Checks four rules of the API layer under Robolectric: which reply statuses ApiResult maps to
 * success or failure, how ApiEventHandler turns a result's message into an onSuccess or onFailure
 * call, how LogInResult reads a login reply, and how the two date comparators order programs. The
 * handler writes one line per callback into the shared calls list, so the dispatch test reads the
 * calls back by index in the order the messages were handled.
 */
package com.ixvitro.tvapp.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Comparators.DateAscending;
import com.ixvitro.tvapp.Comparators.DateDescending;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.LogInResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the API layer rests on: status mapping, handler dispatch, login parsing, date order. */
@RunWith(RobolectricTestRunner.class)
public class ApiLayerTest {

    /**
     * Filled by the handler below, one entry per callback in dispatch order; JUnit builds a fresh
     * instance for each test method, so it starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    private final ApiEventHandler handler = new ApiEventHandler() {
        @Override
        public void onSuccess(ApiResult apiResult) {
            calls.add("success " + apiResult.status);
        }

        @Override
        public void onFailure(int code, String message) {
            calls.add("failure " + code + " " + message);
        }
    };

    @Test
    public void statusesMapToCodesAndHandlerDispatchesThem() throws JSONException {
        // Each of these four statuses, including "invalid_gtvsession" and "already_reviewed", is
        // expected to count as success.
        for (String status : new String[]{"success", "1", "invalid_gtvsession", "already_reviewed"}) {
            assertEquals(status, ApiResult.CODE_SUCCESS, new ApiResult(new JSONObject().put("status", status)).code);
        }
        ApiResult refused = new ApiResult(new JSONObject("{\"status\":\"0\",\"message\":\"bad password\"}"));
        assertEquals(ApiResult.CODE_FAIL, refused.code);
        // Status "-1" with no message fails the same way as "0".
        assertEquals(ApiResult.CODE_FAIL, new ApiResult(new JSONObject("{\"status\":\"-1\"}")).code);

        handler.handleMessage(new ApiResult(new JSONObject().put("status", "already_reviewed")).toMessage());
        handler.handleMessage(refused.toMessage());
        // getErrorMessage builds a failure message without any reply; the expected lines below
        // show it reaching onFailure with code 500, the refused reply with 400, and a result built
        // from nothing with code 0 and a null message.
        handler.handleMessage(ApiResult.getErrorMessage(ApiResult.CODE_CONNECT_FAIL, "refused"));
        handler.handleMessage(new ApiResult().toMessage());
        assertEquals("success already_reviewed", calls.get(0));
        assertEquals("failure 400 bad password", calls.get(1));
        assertEquals("failure 500 refused", calls.get(2));
        assertEquals("failure 0 null", calls.get(3));
    }

    @Test
    public void loginReplyParses() throws JSONException, IOException {
        String reply = "{\"status\":\"success\",\"authkey\":\"k1\",\"area_code\":\"13\","
                + "\"gtvinfo\":{\"tsids10\":[16,1040],\"access_ip\":\"a\",\"global_ip\":\"g:8443\","
                + "\"private_ip\":\"p\",\"is_global_access\":0,\"firmver\":\"1.0\",\"regkey\":\"ff\"},"
                + "\"userplan\":{\"id_plan\":\"1\",\"p2p_data\":{\"enable\":1},\"download_limit\":3,"
                + "\"deladview\":0,\"doublerate\":0}}";
        LogInResult login = new LogInResult(new JSONObject(reply));
        assertEquals("k1", login.authkey);
        // A reply with no gtvsession gives an empty string, not null.
        assertEquals("", login.gtvsession);
        // The tsids10 array [16,1040] is joined with commas, without brackets or spaces.
        assertEquals("16,1040", login.tsidString);
        // regkey "ff" is read as hexadecimal: 15 * 16 + 15 = 255; with regkey left out, as checked
        // below, it stays 0.
        assertEquals(255, login.gtvinfo.regkey10);
        assertEquals("g:8443", login.gtvinfo.global_ip);
        assertEquals(1, login.userplan.p2p_data.enable);
        assertNull(login.userplan.p2p_data.did);
        // Throws NotSerializableException unless the result and every object it holds are
        // Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(login);
        assertEquals(0, new LogInResult(new JSONObject(reply.replace(",\"regkey\":\"ff\"", ""))).gtvinfo.regkey10);
        try {
            // A reply without gtvinfo must raise JSONException rather than leave that field empty.
            new LogInResult(new JSONObject("{\"status\":\"success\",\"authkey\":\"k1\"}"));
            fail("a reply without gtvinfo is refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void dateComparatorsKeepTheirOrderAndTies() {
        List<Program> programs = new ArrayList<>();
        // Forty programs alternate between two start days, twenty on each, with distinct ids.
        for (int i = 0; i < 40; i++) {
            Program program = new Program();
            program.gtvid = "p" + i;
            program.startdate = i % 2 == 0 ? "2026-12-01 10:00:00" : "2026-12-02 10:00:00";
            programs.add(program);
        }
        // By these asserts DateAscending puts the later day first and DateDescending the earlier
        // one.
        Collections.sort(programs, new DateAscending());
        assertEquals("2026-12-02 10:00:00", programs.get(0).startdate);
        assertEquals("2026-12-01 10:00:00", programs.get(39).startdate);
        Collections.sort(programs, new DateDescending());
        assertEquals("2026-12-01 10:00:00", programs.get(0).startdate);
        assertEquals("2026-12-02 10:00:00", programs.get(39).startdate);
        // After the last sort positions 0 and 1 both hold the earlier day, so equal dates must
        // compare as 0.
        assertTrue(new DateAscending().compare(programs.get(0), programs.get(1)) == 0);
    }
}
