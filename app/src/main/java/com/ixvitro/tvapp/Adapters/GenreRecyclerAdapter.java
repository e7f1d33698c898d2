/*
 * An adapter that shows an array of genre names as buttons, using a big or small cell layout
 * chosen by mIsBig. In big mode a tap opens GenreDetailActivity with the tapped position; in small
 * mode the position goes to an optional listener. The array is kept by reference and its length is
 * the item count.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvitro.tvapp.Activities.GenreDetailActivity;
import com.ixvitro.tvapp.R;

public class GenreRecyclerAdapter extends RecyclerView.Adapter<GenreRecyclerAdapter.ViewHolder>{

	private String[] mGenreNames;
	private Context mContext;
	private GenreDetailActivity.IMethodCaller clickEventListener;
	private boolean mIsBig;
	private int lastPosition = -1;

	public GenreRecyclerAdapter(String[] names, boolean isBig, Context context) {

		this.mGenreNames = names;
		this.mContext = context;
		this.mIsBig = isBig;
	}

	public void setGenreItemClickEventLisnter(GenreDetailActivity.IMethodCaller listener) {

		this.clickEventListener = listener;
	}

    @Override
    public GenreRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The layout picked here must match the button id the ViewHolder looks up, which depends
		// on the same flag.
		View view = null;
		if(this.mIsBig) {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.genre_cell, parent, false);
		} else {
			view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.small_genre_cell, parent, false);
		}
        return new ViewHolder(view);
    }

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		// A null entry in the names array throws NullPointerException here.
		holder.genreBtn.setText(this.mGenreNames[position].toString());
	}

	@Override
	public int getItemCount() {

		return this.mGenreNames.length;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public Button genreBtn;
		private final Context context;

		public ViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			// Must agree with the layout inflated in onCreateViewHolder, or genreBtn is null and
			// the next line throws.
			if(mIsBig) {
				genreBtn = (Button) itemView.findViewById(R.id.btn_genre_item);
			} else {
				genreBtn = (Button) itemView.findViewById(R.id.btn_small_genre_item);
			}
			genreBtn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (mIsBig) {
				// The position is passed as the genre index; the cast needs the row to come from
				// an Activity context.
				Intent intent = GenreDetailActivity.newInstance((Activity) context, getLayoutPosition());
				Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
				context.startActivity(intent, bundle);
			} else {
				// In small mode a tap does nothing when no listener has been set.
				if (clickEventListener != null) {
					clickEventListener.onSmallGenreItemClicked(getLayoutPosition());
				}
			}
		}
	}
}
