package com.ixvitro.tvapp.Data.Model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded day: its start and end in epoch seconds, and the month, day and weekday
 * (0 = Sunday, as Calendar.DAY_OF_WEEK - 1) of its start in the device time zone.
 */
public class DateItem {
    public long start_unixtime;
    public long end_unixtime;
    public int month;
    public int day;
    public int weekDayNumber;

    public DateItem(JSONObject json) throws JSONException {
        start_unixtime = json.getLong("start_unixtime");
        end_unixtime = json.getLong("end_unixtime");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(start_unixtime * 1000);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        weekDayNumber = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
