/*
 * Orders subtitles by timeMiliseconds, earliest first, so a sorted list follows the timeline of
 * the subtitle times. Entries with the same time compare as equal.
 */
package com.ixvitro.tvapp.Comparators;

import com.ixvitro.tvapp.Data.Model.Subtitle;

import java.util.Comparator;

public class SubtitleComparator implements Comparator<Subtitle> {
    @Override
    public int compare(Subtitle o1, Subtitle o2) {
        if(o1.timeMiliseconds > o2.timeMiliseconds)
            return 1;
        else if(o1.timeMiliseconds < o2.timeMiliseconds)
            return -1;
        else
            return 0;
    }
}
