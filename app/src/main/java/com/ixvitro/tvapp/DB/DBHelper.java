/*
 * Stores the user's program list in a local SQLite table named downloads, with one row per program
 * keyed by gtvid. A caller first adds a row with addProgram, which marks it as requested with
 * position 0. It later moves the row to the downloaded state with updateProgramToDownloadedState,
 * stores the playback position with updateCurrentPosition, and removes the row with deleteProgram.
 * getPrograms turns every row back into a Program for display, and getCurrentPosition and
 * checkProgramExist look up a single row. Schema changes are tied to DATABASE_VERSION: fresh
 * installs get the full table from onCreate, and older databases gain columns in onUpgrade.
 */
package com.ixvitro.tvapp.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 3;
    private static String TAG = "DBHelper";
    // Database Name
    private static final String DATABASE_NAME = "ixvitroDB";
    // Downloads table name
    private static final String TABLE_DOWNLOADS = "downloads";

    // Downloads Table Columns names
    private static final String KEY_GTV_ID = "gtvid";

    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_STARTDATE = "startdate";
    private static final String KEY_STARTTIME = "starttime";
    private static final String KEY_ENDDATE = "enddate";
    private static final String KEY_ENDTIME = "endtime";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_DURATIONTIME = "durationtime";
    private static final String KEY_BCNAME = "bcname";
    private static final String KEY_TSID16 = "tsid16";
    private static final String KEY_TSID10 = "tsid10";

    private static final String KEY_SERVICE_TYPE = "service_type";
    private static final String KEY_GENRE1_NO = "genre1_no";
    private static final String KEY_GENRE2_NO = "genre2_no";


    private static final String KEY_LIKES = "likes";
    private static final String KEY_AVG_RATES = "avg_rates";
    private static final String KEY_RATE_POINT = "rate_point";

    private static final String KEY_FAVORITE = "favorite";
    private static final String KEY_THUMBNAIL_URL = "thumbnail_url";
    private static final String KEY_THUMBNAIL_REF = "thumbnail_ref";

    private static final String KEY_USER_DESC = "user_desc";
    private static final String KEY_USER_SERIES_DESC= "user_series_desc";
    private static final String KEY_SERIES_TITLE = "series_title";
    private static final String KEY_SERIES_LIKES = "series_likes";

    private static final String KEY_PROGRAM_URL = "program_url";
    private static final String KEY_OFFICIAL_URL = "official_url";
    private static final String KEY_WIKI_URL = "wiki_url";
    private static final String KEY_EDIT_URL = "edit_url";

    private static final String KEY_BROADCAST_DATE = "broadcast_date";
    private static final String KEY_CURRENT_POSITION = "current_position";
    private static final String KEY_PROGRAM_STATE = "program_state";

    /**
     * Values stored in program_state: addProgram writes PROGRAM_REQUESTED, and
     * updateProgramToDownloadedState changes it to PROGRAM_DOWNLOADED.
     */
    private static final int PROGRAM_REQUESTED = 0;
    private static final int PROGRAM_DOWNLOADED = 1;

    /**
     * Full current schema, run only on fresh installs; it must keep every column that onUpgrade
     * adds, or upgraded and new databases will differ. gtvid is the primary key, so the table
     * holds at most one row per program.
     */
    private static final String CREATE_TABLE_DOWNLOADS = "CREATE TABLE downloads" +
            "(" + KEY_GTV_ID + " TEXT PRIMARY KEY, " +
        KEY_TITLE + " TEXT, " +
        KEY_DESCRIPTION + " TEXT, " +
        KEY_STARTDATE + " TEXT, " +
        KEY_STARTTIME + " TEXT, " +
        KEY_ENDDATE + " TEXT, " +
        KEY_ENDTIME + " TEXT, " +
        KEY_DURATION + " TEXT, " +
        KEY_DURATIONTIME + " INTEGER, " +
        KEY_BCNAME + " TEXT, " +
        KEY_TSID16 + " TEXT, " +
        KEY_TSID10 + " INTEGER, " +
        KEY_SERVICE_TYPE + " INTEGER, " +
        KEY_GENRE1_NO + " INTEGER, " +
        KEY_GENRE2_NO + " INTEGER, " +
        KEY_LIKES + " TEXT, " +
        KEY_AVG_RATES + " INTEGER, " +
        KEY_RATE_POINT + " INTEGER, " +
        KEY_FAVORITE + " INTEGER, " +
        KEY_THUMBNAIL_URL + " TEXT, " +
        KEY_THUMBNAIL_REF + " TEXT, " +
        KEY_USER_DESC + " TEXT, " +
        KEY_USER_SERIES_DESC + " TEXT, " +
        KEY_SERIES_TITLE + " TEXT, " +
        KEY_SERIES_LIKES + " TEXT, " +
        KEY_PROGRAM_URL + " TEXT, " +
        KEY_OFFICIAL_URL + " TEXT, " +
        KEY_WIKI_URL + " TEXT, " +
        KEY_EDIT_URL + " TEXT, " +
        KEY_BROADCAST_DATE + " TEXT, " +
        KEY_CURRENT_POSITION + " INTEGER, " +
        KEY_PROGRAM_STATE + " INTEGER" +
        ") ";
    public DBHelper(Context context) {
        // The database file is not opened or created here; that happens on the first
        // getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOG.i(TAG, "onCreate()");

        // Runs only when no database file exists yet, and creates the table already at the current
        // version, so no onUpgrade steps follow.
        db.execSQL(CREATE_TABLE_DOWNLOADS);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LOG.i(TAG, "onUpgrade() oldVersion:"+oldVersion + " newVersion:"+newVersion);

        // The checks are separate ifs rather than else-if so that steps add up: upgrading from
        // version 1 runs both blocks, adding current_position and then program_state, while
        // upgrading from 2 runs only the second.
        if (oldVersion <= 1) {
            // adding current_position column for upgrading from version 1
            LOG.i(TAG, "onUpgrade() adding new column "+KEY_CURRENT_POSITION);
            String ALTER_TABLE_POSITION_INT = "ALTER TABLE " + TABLE_DOWNLOADS +
                " ADD COLUMN " + KEY_CURRENT_POSITION + " INTEGER DEFAULT 0";
            db.execSQL(ALTER_TABLE_POSITION_INT);
        }

        if (oldVersion <= 2) {
            // adding program_state column for upgrading from version 2
            LOG.i(TAG, "onUpgrade() adding new column "+KEY_PROGRAM_STATE);
            String ALTER_TABLE_STATE_INT = "ALTER TABLE " + TABLE_DOWNLOADS +
                " ADD COLUMN " + KEY_PROGRAM_STATE + " INTEGER DEFAULT "+PROGRAM_DOWNLOADED;
            db.execSQL(ALTER_TABLE_STATE_INT);

        }
    }

    // Adding new program
    public void addProgram(Program program) {
        // Copies the Program's fields into their columns. m3u8_url, genre, favorite and subtitles
        // are not written, so getPrograms returns them at their defaults.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(KEY_GTV_ID, program.gtvid);
        values.put(KEY_TITLE, program.title);
        values.put(KEY_DESCRIPTION, program.description);
        values.put(KEY_STARTDATE, program.startdate);
        values.put(KEY_STARTTIME, program.starttime);
        values.put(KEY_ENDDATE, program.enddate);
        values.put(KEY_ENDTIME, program.endtime);
        values.put(KEY_DURATION, program.duration);
        values.put(KEY_DURATIONTIME, program.durationtime);
        values.put(KEY_BCNAME, program.bcname);
        values.put(KEY_TSID16, program.tsid16);
        values.put(KEY_TSID10, program.tsid10);
        values.put(KEY_SERVICE_TYPE, program.service_type);

        values.put(KEY_LIKES, program.likes);
        values.put(KEY_AVG_RATES, program.avg_rates);
        values.put(KEY_RATE_POINT, program.rate_point);

        values.put(KEY_THUMBNAIL_URL, program.thumbnail_url);
        values.put(KEY_THUMBNAIL_REF, program.thumbnail_ref);

        values.put(KEY_USER_DESC, program.user_desc);
        values.put(KEY_USER_SERIES_DESC, program.user_series_desc);
        values.put(KEY_SERIES_TITLE, program.series_title);
        values.put(KEY_SERIES_LIKES, program.series_likes);

        values.put(KEY_PROGRAM_URL, program.program_url);
        values.put(KEY_OFFICIAL_URL, program.official_url);
        values.put(KEY_WIKI_URL, program.wiki_url);
        values.put(KEY_EDIT_URL, program.edit_url);

        values.put(KEY_BROADCAST_DATE, program.broadcastDate);

        // Inserting Row
        values.put(KEY_CURRENT_POSITION, "0");
        values.put(KEY_PROGRAM_STATE, String.valueOf(PROGRAM_REQUESTED));
        // If a row with this gtvid already exists, the primary key makes the insert fail. The call
        // then returns -1 without throwing, the existing row is left unchanged, and this method
        // ignores the result.
        db.insert(TABLE_DOWNLOADS, null, values);
        //2nd argument is String containing nullColumnHack
    }


    public void updateCurrentPosition(String gtvid, String currentPosition) {
        LOG.i(TAG, "updateCurrentPosition() currentPosition:"+currentPosition + " gtvid:" + gtvid);

        SQLiteDatabase db = getWritableDatabase();
        // Values are passed as bound arguments. When no row has this gtvid, nothing is updated and
        // no error is raised.
        db.execSQL("UPDATE "+TABLE_DOWNLOADS+
            " SET "+KEY_CURRENT_POSITION+" = ?" +
            " WHERE "+KEY_GTV_ID+" = ?", new Object[]{currentPosition, gtvid});
    }

    public void updateProgramToDownloadedState(String gtvid) {
        LOG.i(TAG, "updateProgramToDownloaded() "+" gtvid:"+gtvid);

        // The state constant is concatenated into the SQL as the quoted text '1', and the column's
        // INTEGER affinity stores it as the number 1. Only gtvid is bound.
        String query = "UPDATE "+TABLE_DOWNLOADS+
            " SET "+KEY_PROGRAM_STATE+" = '" + PROGRAM_DOWNLOADED + "'" +
            " WHERE "+KEY_GTV_ID+" = ?";

        getWritableDatabase().execSQL(query, new Object[]{gtvid});

    }

    public int getCurrentPosition(String gtvid) {

        String selectQuery = "SELECT current_position FROM downloads WHERE gtvid = ?";
        LOG.i(TAG, "getCurrentPosition() query:"+selectQuery);

        String currentPosition = "0";

        SQLiteDatabase db = getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(gtvid)});
        // The loop keeps the value of the last row, but because gtvid is the primary key there is
        // at most one row. When there is none, the method returns the default "0".
        if (cursor.moveToFirst()) {
            do {
                currentPosition = cursor.getString(0);
            }while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Closes the helper's shared database object; the next get*Database call on this helper
        // opens it again.
        db.close();
        // A NULL stored position also comes back as 0. Integer.valueOf throws
        // NumberFormatException if the stored text is not a whole number.
        if (currentPosition==null)
            currentPosition = "0";

        return Integer.valueOf(currentPosition);
    }


    /**
     * get all programs to show on the list
     * @return ArrayList list of downloaded programs
     */
    public ArrayList<Program> getPrograms(String calledFrom) {
        LOG.i(TAG, "getPrograms("+calledFrom+")");

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        ArrayList<Program> programList = new ArrayList<>();
        // starttime is a TEXT column, so the descending order follows string comparison, not
        // numeric or date comparison.
        String selectQuery = "SELECT * FROM " + TABLE_DOWNLOADS +
            " ORDER BY " + KEY_STARTTIME + " DESC";

        try{
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Program program = new Program();

                    // Columns are read by name, so a column's position in the table does not
                    // matter, for example when it was appended by ALTER TABLE.
                    program.gtvid = cursor.getString(cursor.getColumnIndex(KEY_GTV_ID));
                    program.title = cursor.getString(cursor.getColumnIndex(KEY_TITLE));
                    program.description = cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION));
                    program.startdate = cursor.getString(cursor.getColumnIndex(KEY_STARTDATE));
                    program.starttime = cursor.getString(cursor.getColumnIndex(KEY_STARTTIME));
                    program.enddate = cursor.getString(cursor.getColumnIndex(KEY_ENDDATE));
                    program.endtime = cursor.getString(cursor.getColumnIndex(KEY_ENDTIME));
                    program.duration = cursor.getString(cursor.getColumnIndex(KEY_DURATION));
                    program.durationtime = cursor.getInt(cursor.getColumnIndex(KEY_DURATIONTIME));
                    program.bcname = cursor.getString(cursor.getColumnIndex(KEY_BCNAME));
                    program.tsid16 = cursor.getString(cursor.getColumnIndex(KEY_TSID16));
                    program.tsid10 = cursor.getInt(cursor.getColumnIndex(KEY_TSID10));
                    program.service_type = cursor.getInt(cursor.getColumnIndex(KEY_SERVICE_TYPE));

                    program.likes = cursor.getString(cursor.getColumnIndex(KEY_LIKES));
                    program.avg_rates = cursor.getInt(cursor.getColumnIndex(KEY_AVG_RATES));
                    program.rate_point = cursor.getInt(cursor.getColumnIndex(KEY_RATE_POINT));

                    program.thumbnail_url = cursor.getString(cursor.getColumnIndex(KEY_THUMBNAIL_URL));
                    program.thumbnail_ref = cursor.getString(cursor.getColumnIndex(KEY_THUMBNAIL_REF));

                    program.user_desc = cursor.getString(cursor.getColumnIndex(KEY_USER_DESC));
                    program.user_series_desc = cursor.getString(cursor.getColumnIndex(KEY_USER_SERIES_DESC));
                    program.series_title = cursor.getString(cursor.getColumnIndex(KEY_SERIES_TITLE));
                    program.series_likes = cursor.getString(cursor.getColumnIndex(KEY_SERIES_LIKES));

                    program.program_url = cursor.getString(cursor.getColumnIndex(KEY_PROGRAM_URL));
                    program.official_url = cursor.getString(cursor.getColumnIndex(KEY_OFFICIAL_URL));
                    program.wiki_url = cursor.getString(cursor.getColumnIndex(KEY_WIKI_URL));
                    program.edit_url = cursor.getString(cursor.getColumnIndex(KEY_EDIT_URL));

                    program.broadcastDate = cursor.getString(cursor.getColumnIndex(KEY_BROADCAST_DATE));

                    program.current_position = cursor.getInt(cursor.getColumnIndex(KEY_CURRENT_POSITION));

                    program.program_state = cursor.getInt(cursor.getColumnIndex(KEY_PROGRAM_STATE));

                    LOG.i(TAG, "gtvid:"+program.gtvid+
                        " startdate:"+program.startdate+
                        " program_state:"+program.program_state+
                        " title:"+program.title);

                    programList.add(program);
                    cursor.moveToNext();
                }
            }
        }finally {
            // Closes the cursor even when reading a row throws, and the finally block runs before
            // the list is returned.
            cursor.close();
        }
        return programList;
    }

    //    Deleting program from DB
    public void deleteProgram(String gtvid) {
        LOG.i(TAG, "deleteProgram() gtvid:"+gtvid);

        SQLiteDatabase db = getWritableDatabase();
        // Deletes by primary key; a gtvid with no row deletes nothing.
        db.delete(TABLE_DOWNLOADS, KEY_GTV_ID + "=?", new String[] {gtvid});
    }

    /**
     * Check if program is exist in DB
     * @param gtvid id of program
     * @return boolean whether program exist in the DB.
     */
    public boolean checkProgramExist(String gtvid) {

        LOG.i(TAG, "checkProgramExist() gtvid:"+gtvid);

        String selectQueryCheckExist = "SELECT "+KEY_GTV_ID+" FROM "+TABLE_DOWNLOADS+" " +
            "WHERE "+KEY_GTV_ID+" = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQueryCheckExist, new String[]{String.valueOf(gtvid)});

        // Because gtvid is the primary key, the count is 0 or 1.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
