/*
 * Sorts programs by their likes string parsed as an int, most likes first. A likes value that is
 * not a number makes Integer.parseInt throw NumberFormatException out of the sort.
 */
package com.ixvitro.tvapp.Comparators;

import com.ixvitro.tvapp.Data.Model.Program;

import java.util.Comparator;

public class LikeOrder implements Comparator<Program> {
    @Override
    public int compare(Program o1, Program o2) {
        int like1 = Integer.parseInt(o1.likes);
        int like2 = Integer.parseInt(o2.likes);
        if(like1 < like2)
            return 1;
        else if(like1 > like2)
            return -1;
        else
            return 0;
    }
}
