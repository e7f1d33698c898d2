/*
 * Exercises DBHelper on the Robolectric application context: adding programs, listing them,
 * marking one downloaded, saving and reading a playback position, and deleting. A second DBHelper
 * built on the same context sees the stored state, so these changes are expected to outlive the
 * object that made them.
 */
package com.ixvitro.tvapp.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixvitro.tvapp.Data.Model.Program;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    /**
     * All programs share one start date, tsid and service type; only the id, the title derived
     * from it and starttime differ.
     */
    private static Program program(String gtvid, String starttime) {
        Program program = new Program();
        program.gtvid = gtvid;
        program.title = "title " + gtvid;
        program.starttime = starttime;
        program.startdate = "2026-12-01 10:00:00";
        program.tsid10 = 16;
        program.service_type = 1;
        return program;
    }

    @Test
    public void addsListsUpdatesAndDeletesDownloads() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.addProgram(program("a", "100"));
        db.addProgram(program("b", "200"));
        Program again = program("a", "300");
        again.title = "changed";
        // Adding an existing gtvid again keeps the first row: the count stays 2 and the title
        // stays "title a".
        db.addProgram(again);

        List<Program> programs = db.getPrograms(null);
        assertEquals(2, programs.size());
        assertEquals("b", programs.get(0).gtvid);
        assertEquals("title a", programs.get(1).title);
        assertEquals(0, programs.get(1).program_state);

        db.updateProgramToDownloadedState("a");
        db.updateCurrentPosition("a", "4200");
        assertEquals(4200, db.getCurrentPosition("a"));
        // An unknown gtvid reads as position 0 rather than failing.
        assertEquals(0, db.getCurrentPosition("missing"));
        assertEquals(1, new DBHelper(RuntimeEnvironment.getApplication()).getPrograms(null).get(1).program_state);

        assertTrue(db.checkProgramExist("b"));
        db.deleteProgram("b");
        assertFalse(db.checkProgramExist("b"));
        assertEquals(1, db.getPrograms(null).size());
    }
}
