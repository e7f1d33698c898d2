/*
 * Shows a ranked list of reviewers, each row with a profile image, nickname and rank label on
 * alternating background colors. The list passed to the constructor is held as is and read by
 * position, so its order is the ranking shown.
 */
package com.ixvitro.tvapp.Adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixvitro.tvapp.Data.Model.ReviewerInfo;
import com.ixvitro.tvapp.R;

import java.util.ArrayList;

public class TopReviewerRecyclerAdapter
        extends RecyclerView.Adapter<TopReviewerRecyclerAdapter.ViewHolder> {

    // レビュワーデータのリスト
    private ArrayList<ReviewerInfo> mItems;

    private Context mContext;

    private int lastPosition = -1;

    /**
     * Takes a raw ArrayList and assigns it to the typed field unchecked; every element must be a
     * ReviewerInfo, or binding throws ClassCastException when the row is read.
     */
    public TopReviewerRecyclerAdapter(ArrayList data, Context context) {
        mItems = data;
        mContext=context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.home_reviewer_cell, parent, false);

        return  new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Even positions use cell_back_color_2 and odd ones cell_back_color_1.
        if(position % 2 == 0){
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_2));
        }else{
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_1));
        }


        // Glide loads the profile image URL into the thumbnail view.
        Glide.with(mContext)
                .load(mItems.get(position).profile_image_url)
                .into(holder.reviewerThumb);

        holder.reviewerName.setText(mItems.get(position).nickname);

        // The rank is the position plus one, followed by 位: position 0 shows "1位".
        holder.reviewerTop.setText((position+1)+"位");
    }


    @Override
    public int getItemCount(){
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        // サムネイルのImageView
        public ImageView reviewerThumb;

        // レビュワー名のTextView
        public TextView reviewerName;
        // ランキングを表すTextView
        public TextView reviewerTop;


        public ViewHolder(View itemView) {
            super(itemView);

            reviewerTop = (TextView)itemView.findViewById(R.id.txt_reviewer_top);
            reviewerThumb = (ImageView)itemView.findViewById(R.id.img_reviewer_picture);
            reviewerName = (TextView)itemView.findViewById(R.id.txt_reviewer_name);
        }
    }
}
