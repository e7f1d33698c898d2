/*
 * Sorts programs by rate_point, highest first. Programs with equal points compare as 0, so this
 * comparator does not order them against each other.
 */
package com.ixvitro.tvapp.Comparators;

import com.ixvitro.tvapp.Data.Model.Program;

import java.util.Comparator;

public class RateOrder implements Comparator<Program> {
    @Override
    public int compare(Program o1, Program o2) {
        if(o1.rate_point < o2.rate_point)
            return 1;
        else if(o1.rate_point > o2.rate_point)
            return -1;
        else
            return 0;
    }
}
