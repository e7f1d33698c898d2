/*
 * Shows a list of YouTube videos, each row with a thumbnail, title and description from a
 * YoutubeItem. The holder registers itself as the click listener on all three views, but its
 * onClick is empty, so taps have no effect. The item list is held by reference, read by position
 * when binding, and counted by getItemCount.
 */
package com.ixvitro.tvapp.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvitro.tvapp.Data.Model.YoutubeItem;
import com.ixvitro.tvapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class YoutubeMovieRecAdapter extends RecyclerView.Adapter<YoutubeMovieRecAdapter.ViewHolder> {

    // 表示するYoutubeItemデータ
    private ArrayList<YoutubeItem> youtubeItems;

    private Context mContext;

    private int lastPosition = -1;

    // コンストラクタ　アクティビティから渡されて初期化される
    public YoutubeMovieRecAdapter(ArrayList<YoutubeItem> items, Context context) {
        // The list is held by reference, not copied; the caller's changes show after a notify
        // call.
        youtubeItems = items;
        mContext = context;
    }

    // 動画情報のホルダー
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // サムネイルのImageView
        public ImageView thumbnailView;
        // タイトルのTextView
        public TextView titleView;
        // 説明文のTextView
        public TextView descriptionView;

        // 各Viewの取得とクリックリスナーの登録
        public ViewHolder(View v) {
            super(v);
            // The final context field is declared further down but must still be assigned here in
            // the constructor.
            context = v.getContext();

            thumbnailView = (ImageView) v.findViewById(R.id.img_youtube_thumb);
            titleView = (TextView) v.findViewById(R.id.txt_youtube_title);
            descriptionView = (TextView) v.findViewById(R.id.txt_youtube_desc);

            // The listeners are registered, but onClick below does nothing.
            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            descriptionView.setOnClickListener(this);

        }

        private final Context context;

        // クリック時の処理は無し
        public void onClick(View v) {
        }
    }

    // 動画情報のCell(youtube_video_cell)生成
    @Override
    public YoutubeMovieRecAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_video_cell, parent, false);

        return new YoutubeMovieRecAdapter.ViewHolder(v);
    }

    // 動画情報cellの表示内容設定
    @Override
    public void onBindViewHolder(YoutubeMovieRecAdapter.ViewHolder holder, int position) {

        //リスト取得
        YoutubeItem youtubeItem = youtubeItems.get(position);

        // サムネイル表示
        Picasso.with(mContext).load(youtubeItem.thumbnail_url)
                .placeholder(R.drawable.empty_thumb)
                .fit()
                .into(holder.thumbnailView);

        // タイトル表示
        holder.titleView.setText(youtubeItem.title);
        // 公式説明
        holder.descriptionView.setText(youtubeItem.description);

    }

    // 表示されるデータの個数を取得
    @Override
    public int getItemCount() {
        // The row count follows the list's size at the moment RecyclerView asks.
        return youtubeItems.size();
    }

}
