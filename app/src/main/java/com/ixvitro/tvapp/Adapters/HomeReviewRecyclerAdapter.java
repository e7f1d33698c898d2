/*
 * Binds a list of ReviewInfo items to rows of alternating color that show the review user's image,
 * the review title and the linked program's title. Each row's ViewHolder listens for taps on all
 * three views. When the review has a program, a tap opens ProgramActivity for it with a slide
 * animation and a streaming type from Utils.streamingTypeByTime. The adapter keeps a reference to
 * the caller's list, so counts and lookups follow whatever that list holds at bind or click time.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

import java.util.ArrayList;

public class HomeReviewRecyclerAdapter extends RecyclerView.Adapter<HomeReviewRecyclerAdapter.ViewHolder> {

    /**
     * The constructor takes a raw ArrayList, so each element is only cast to ReviewInfo when it is
     * read here.
     */
    private ArrayList<ReviewInfo> mItems;
    private Context mContext;

    private int lastPosition = -1;

    public HomeReviewRecyclerAdapter(ArrayList items, Context context) {
        mItems = items;
        mContext = context;
    }

    @Override
    public HomeReviewRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_review_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomeReviewRecyclerAdapter.ViewHolder holder, final int position){

        // Holders are recycled, so the color is set on every bind. Even positions (0, 2, ...) get
        // cell_back_color_2 and odd positions get cell_back_color_1.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_2));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_1));
        }

        // A null program skips the image load and leaves the second text empty. The first text is
        // still set from the review itself.
        Program program = mItems.get(position).program;
        if (program != null) {
            // user profile image
            Glide.with(mContext).load(mItems.get(position).user.profile_image_url).into(holder.thumbnailView);
        }
        // program title
        holder.titleView.setText(mItems.get(position).title);
        // review content
        holder.descView.setText(program != null ? program.title : "");

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Context context;

        public ImageView thumbnailView;
        public TextView titleView;
        public TextView descView;

        public ViewHolder(View view) {
            super(view);
            // The view's own context is kept because onClick casts it to Activity and starts the
            // next screen from it.
            context = view.getContext();

            thumbnailView = (ImageView) view.findViewById(R.id.img_review_thumb);
            titleView = (TextView) view.findViewById(R.id.txt_program_title);
            descView = (TextView) view.findViewById(R.id.txt_review_content);

            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            descView.setOnClickListener(this);
       }

        @Override
        public void onClick(View v) {
            LOG.i("HomeReviewRecyclerAdapter ViewHolder", "onClick()");

            // getLayoutPosition maps the tapped holder back to its current item in mItems at click
            // time.
            Program currentProgram = mItems.get(getLayoutPosition()).program;
            // A review without a program has nothing to open.
            if (currentProgram == null) return;

            // 放送中番組かどうかで配信タイプを切り替える
            int streaming_type = Utils.streamingTypeByTime(currentProgram);

            // The cast requires the row to sit in an Activity context. The tag string pairs the
            // class name with the source position read from a new Throwable's first stack frame.
            Intent intent = ProgramActivity.newInstance((Activity) context, currentProgram, "HomeReviewRecyclerAdapter line:" + new Throwable().getStackTrace()[0].getLineNumber(), streaming_type);
            Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
            context.startActivity(intent, bundle);
        }
    }
}
