/*
 * Orders programs by their startdate text, parsed as "yyyy-MM-dd HH:mm:ss". A later start sorts
 * before an earlier one, so sorting with this comparator puts the newest program first. Equal or
 * unparseable dates compare as 0.
 */
package com.ixvitro.tvapp.Comparators;

import com.ixvitro.tvapp.Data.Model.Program;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class DateAscending implements Comparator<Program> {
    @Override
    public int compare(Program o1, Program o2) {
        // A new formatter is built on every comparison, so each call parses both strings afresh.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean isAfter = false;
        try {
            Date date1 = dateFormat.parse(o1.startdate);
            Date date2 = dateFormat.parse(o2.startdate);
            if (date1.equals(date2)) return 0;
            isAfter = date1.after(date2);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }

        if(isAfter)
            return -1;
        else
            return 1;
    }
}
