/*
 * Shows ReviewInfo entries as program_with_review_cell rows. Each row shows the reviewed program's
 * thumbnail, title, broadcaster name, date and star rating, plus the review's own title and text.
 * When a keyword is set, its first occurrence in the program title, broadcaster name, review title
 * and review text is colored red.
 */
package com.ixvitro.tvapp.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ReviewProgramAdapter extends RecyclerView.Adapter<ReviewProgramAdapter.ViewHolder> {

    private ArrayList<ReviewInfo> reviews;
    private Context mContext;
    private int lastPosition = -1;
    /**
     * Null means no highlighting. setKeyword does not rebind anything, so rows already on screen
     * keep their old highlighting until a notify call rebinds them.
     */
    private String keyword;

    public ReviewProgramAdapter(final ArrayList<ReviewInfo> reviews, Context context) {
        this.reviews = reviews;
        this.mContext = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.program_with_review_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    public void setKeyword(String keyword) {this.keyword = keyword;}

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ReviewInfo review = reviews.get(i);
        // With a null program, the program views are cleared, so a recycled holder shows nothing
        // of the row it showed before.
        if (review.program != null) {
            Picasso.with(mContext)
                    .load(review.program.thumbnail_url)
                    .placeholder(R.drawable.empty_thumb)
                    .fit()
                    .into(viewHolder.thumbnailView);
            viewHolder.titleView.setText(review.program.title);
            viewHolder.bcnameView.setText(review.program.bcname);
            viewHolder.dateView.setText(review.program.broadcastDate);

            // The stars show the program's average rating, not a rating of this review.
            setRateStars(viewHolder, review.program.avg_rates);
        } else {
            Picasso.with(mContext).cancelRequest(viewHolder.thumbnailView);
            viewHolder.thumbnailView.setImageResource(R.drawable.empty_thumb);
            viewHolder.titleView.setText("");
            viewHolder.bcnameView.setText("");
            viewHolder.dateView.setText("");
            // Rates 0 gives rateInt 0 and fraction 0, so all five stars are empty.
            setRateStars(viewHolder, 0);
        }

        viewHolder.review_title_view.setText(review.title);
        viewHolder.review_text_view.setText(review.text);

        // Highlighting runs after the plain setText calls and sets the same text again as a
        // spannable. If the order were swapped, the plain setText would drop the colored spans.
        // Program fields are highlighted only when a program is present.
        if (keyword != null) {
            if (review.program != null) {
                setTextViewColorPartial(viewHolder.titleView, review.program.title, keyword, Color.RED);
                setTextViewColorPartial(viewHolder.bcnameView, review.program.bcname, keyword, Color.RED);
            }
            setTextViewColorPartial(viewHolder.review_title_view, review.title, keyword, Color.RED);
            setTextViewColorPartial(viewHolder.review_text_view, review.text, keyword, Color.RED);
        }
    }

    // rates runs 0..100, one star per 20
    private void setRateStars(ViewHolder viewHolder, int rates) {
        // For rates 95, rateInt is 4 and the fraction is 15/20 = 0.75, so four stars are full and
        // the fifth is half. Rates 100 fills all five and returns before the half-star step.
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

    // This function colors the first occurrence of subtext within fulltext
    // fulltext : source string (string includes subtext)
    // subtext : part to color
    public void  setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
        // The text must be set with BufferType.SPANNABLE for getText to be cast to Spannable. For
        // example, fulltext "News Night" with subtext "Night" gives idx 5 and colors characters 5
        // to 9. indexOf is case-sensitive. An empty subtext gives idx 0 and a zero-length span,
        // which colors no characters.
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();

        int idx = fulltext.indexOf(subtext);
        if(idx >= 0)
            str.setSpan(new ForegroundColorSpan(color), idx, idx + subtext.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    /**
     * Holds the row's views. Star i is looked up from img_rate_star_(i+1), and the holder
     * registers itself as the click listener on every view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
                            implements View.OnClickListener {
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView bcnameView;
        public TextView dateView;
        public TextView review_title_view;
        public TextView review_text_view;
        public ImageButton add_fav_btn;
        public ImageView[] rate_stars;

        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();

            thumbnailView = (ImageView) view.findViewById(R.id.img_np_thumb);
            titleView = (TextView) view.findViewById(R.id.txt_np_title);
            bcnameView = (TextView) view.findViewById(R.id.txt_np_bcname);
            dateView = (TextView) view.findViewById(R.id.txt_np_date);
            review_title_view = (TextView) view.findViewById(R.id.txt_review_title);
            review_text_view = (TextView) view.findViewById(R.id.txt_review_text);
            add_fav_btn = (ImageButton)view.findViewById(R.id.btn_np_add_fav);

            rate_stars = new ImageView[5];
            int[] starIds = {R.id.img_rate_star_1,
                    R.id.img_rate_star_2,
                    R.id.img_rate_star_3,
                    R.id.img_rate_star_4,
                    R.id.img_rate_star_5 };

            for (int i=0; i< rate_stars.length; i++) {
                rate_stars[i] = (ImageView) view.findViewById(starIds[i]);
                rate_stars[i].setOnClickListener(this);
            }

            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            bcnameView.setOnClickListener(this);
            dateView.setOnClickListener(this);
            review_title_view.setOnClickListener(this);
            review_text_view.setOnClickListener(this);
            add_fav_btn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if ((v.getId() == add_fav_btn.getId())) {

            } else {

            }
        }
    }
}
