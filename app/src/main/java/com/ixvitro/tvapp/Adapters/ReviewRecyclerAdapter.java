/*
 * Shows ReviewInfo entries as program_review_cell rows. Each row shows the review title, a star
 * rating from the review's own rates, the review text, and the reviewer's Glide-loaded profile
 * picture and nickname. No click handling is attached to any view.
 */
package com.ixvitro.tvapp.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.R;

import java.util.ArrayList;

public class ReviewRecyclerAdapter extends RecyclerView.Adapter<ReviewRecyclerAdapter.ViewHolder> {

    private ArrayList<ReviewInfo> reviews;
    private Context mContext;
    private int lastPosition = -1;

    public ReviewRecyclerAdapter(final ArrayList<ReviewInfo> reviews, Context context) {
        this.reviews = reviews;
        this.mContext = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.program_review_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Each field is read from reviews.get(i). The nickname and image URL come from the
        // review's user, so user must be non-null for every entry.
        viewHolder.titleView.setText(reviews.get(i).title);
        setRateStars(viewHolder, reviews.get(i).rates);
        viewHolder.maintextView.setText(reviews.get(i).text);
        // Glide loads the picture asynchronously into userPicView, using the adapter's context.
        Glide.with(mContext)
                .load(reviews.get(i).user.profile_image_url)
                .into(viewHolder.userPicView);
        viewHolder.userIDView.setText(reviews.get(i).user.nickname);
    }

    // rates runs 0..100, one star per 20
    private void setRateStars(ViewHolder viewHolder, int rates) {
        // For rates 35, rateInt is 1 and the fraction is 15/20 = 0.75, so one star is full, the
        // second is half and the last three are empty. A remainder of exactly 10 gives 0.5, which
        // does not make a half star.
        int rateInt = rates / 20;
        float rateFraction = (float)(rates % 20) / 20;

        for (int i=0; i<5; i++) {
            if (i < rateInt) {
                viewHolder.rate_stars[i].setImageResource(R.drawable.rate_star_full);
            } else {
                viewHolder.rate_stars[i].setImageResource(R.drawable.rate_star_empty);
            }
        }

        if (rateInt == 5) return;

        if (rateFraction > 0.5f) {
            viewHolder.rate_stars[rateInt].setImageResource(R.drawable.rate_star_half);
        } else {
            viewHolder.rate_stars[rateInt].setImageResource(R.drawable.rate_star_empty);
        }
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    /**
     * Holds the row's views. The star array is filled from five ids in order, and unlike the other
     * adapters no click listeners are set on it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView maintextView;
        public ImageView userPicView;
        public TextView userIDView;
        public ImageView[] rate_stars;

        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();

            titleView = (TextView) view.findViewById(R.id.txt_review_title);
            maintextView = (TextView) view.findViewById(R.id.txt_review_text);
            userPicView = (ImageView) view.findViewById(R.id.img_reviewer_pic);
            userIDView = (TextView) view.findViewById(R.id.txt_reviewer_id);

            rate_stars = new ImageView[5];
            int[] starIds = {R.id.img_rate_star_1,
                    R.id.img_rate_star_2,
                    R.id.img_rate_star_3,
                    R.id.img_rate_star_4,
                    R.id.img_rate_star_5 };

            for (int i=0; i< rate_stars.length; i++) {
                rate_stars[i] = (ImageView) view.findViewById(starIds[i]);
            }

        }

    }
}
