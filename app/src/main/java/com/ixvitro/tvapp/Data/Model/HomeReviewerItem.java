/*
 * Holds a reviewer's two int values and a name, set only through the constructor and read through
 * getters; unlike the other models it has no JSON constructor.
 */
package com.ixvitro.tvapp.Data.Model;

import java.io.Serializable;

public class HomeReviewerItem implements Serializable {
    int reviewerTop;
    int reviewerThumbnail;
    String reviewerName;

    public HomeReviewerItem(int reviewerTop, int reviewerThumbnail, String reviewerName) {
        this.reviewerTop = reviewerTop;
        this.reviewerThumbnail = reviewerThumbnail;
        this.reviewerName = reviewerName;
    }

    public int getReviewerTop() {
        return reviewerTop;
    }

    public int getReviewerThumbnail() {
        return reviewerThumbnail;
    }

    public String getReviewerName() {
        return reviewerName;
    }
}
