/*
 * Models one broadcast program and is filled in one of two ways. The JSON constructor reads all
 * required fields, builds the nested Genre and Subtitle arrays, and derives rate_point and a
 * formatted broadcastDate. The empty constructor is used by DBHelper.getPrograms, which sets only
 * the stored columns. The remaining public flags, such as hasBeenDownloaded, progressPercentage,
 * isCastingNow, failed and selected, are not filled by either constructor and keep their initial
 * values until other code changes them.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program implements Serializable {

    public String gtvid;

    public String m3u8_url;

    public String title;

    public String description;

    public String startdate;

    public String starttime;

    public String enddate;

    public String endtime;

    public String duration;

    public int durationtime;

    public String bcname;

    public String tsid16;

    public int tsid10;

    public int service_type;

    public Genre[] genre;

    public String likes;

    public int avg_rates;

    public int rate_point;

    public int favorite;

    public String thumbnail_url;

    public String thumbnail_ref;

    public String user_desc;

    public String user_series_desc;

    public String series_title;

    public String series_likes;

    public String program_url;

    public String official_url;

    public String wiki_url;

    public String edit_url;

    public Subtitle[] subtitles;

    public String broadcastDate;

    /**
     * Stays -1 after JSON parsing unless the JSON has a current_position key. Programs loaded from
     * the database get the stored value instead.
     */
    public int current_position = -1;
    public boolean hasBeenDownloaded = false;
    public int progressPercentage = 0;
    public boolean isCastingNow = false;
    /**
     * The JSON constructor sets this to -1. Rows from the database carry DBHelper's requested (0)
     * or downloaded (1) state.
     */
    public int program_state;

    public Program(){

    }

    public boolean failed = false;

    public boolean selected = false;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, and Calendar numbers Sunday as 1, so index 0 is
     * Sunday and index 6 is Saturday.
     */
    private String[] weekDays = {"日", "月", "火", "水", "木", "金", "土"};

    public Program(JSONObject json) throws JSONException, ParseException {
        gtvid = json.getString("gtvid");
        m3u8_url = json.getString("m3u8_url");
        title = json.getString("title");
        description = json.getString("description");
        // A description whose value is the text null is turned into an empty string, so it is
        // never shown as that word.
        if ("null".equals(description)) description = "";
        startdate = json.getString("startdate");
        starttime = json.getString("starttime");
        enddate = json.getString("enddate");
        endtime = json.getString("endtime");
        duration = json.getString("duration");
        durationtime = json.getInt("durationtime");
        bcname = json.getString("bcname");
        tsid16 = json.getString("tsid16");
        tsid10 = json.getInt("tsid10");
        service_type = json.getInt("service_type");
        program_state = -1;


        JSONArray genreJsonArr = json.getJSONArray("genre");
        genre = new Genre[genreJsonArr.length()];
        for (int i = 0; i < genre.length; i++) {
            genre[i] = new Genre(genreJsonArr.getJSONObject(i));
        }

        likes = json.getString("likes");
        avg_rates = json.getInt("avg_rates");
        // Integer division drops the remainder, so avg_rates 87 gives rate_point 4 and 19 gives 0.
        rate_point = avg_rates / 20;
        favorite = json.getInt("favorite");

        thumbnail_url = json.getString("thumbnail_url");
        thumbnail_ref = json.getString("thumbnail_ref");

        user_desc = json.getString("user_desc");
        user_series_desc = json.getString("user_series_desc");
        series_title = json.getString("series_title");
        series_likes = json.getString("series_likes");

        program_url = json.getString("program_url");
        official_url = json.getString("official_url");
        wiki_url = json.getString("wiki_url");
        edit_url = json.getString("edit_url");

        JSONArray subtitlesJsonArr = json.getJSONArray("subtitles");
        subtitles = new Subtitle[subtitlesJsonArr.length()];
        // Only this key is optional; any other missing key makes getString or getInt throw
        // JSONException.
        if (json.has("current_position"))
            current_position = json.getInt("current_position");

        for (int i = 0; i < subtitles.length; i++) {
            subtitles[i] = new Subtitle(subtitlesJsonArr.getJSONObject(i));
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // startdate must match yyyy-MM-dd HH:mm:ss or a ParseException is thrown. It is read in
        // the device's default time zone.
        Date date = simpleDateFormat.parse(startdate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dayOfWeekParam = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar months are zero-based, so 1 is added. Hours and minutes are zero-padded, so
        // 9:05 becomes 09:05, and the duration text is appended unchanged.
        broadcastDate = String.format("%d年%d月%d日(%s)%02d:%02d(%s)", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                weekDays[dayOfWeekParam - 1],
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                duration);
    }

}
