/*
 * Shows one program's subtitles as a list of time and text rows, and opens the program screen
 * seeked to a subtitle when a row is tapped. The constructor copies the program's subtitle array
 * into a list and sorts it once with SubtitleComparator. onBindViewHolder fills each row from that
 * sorted list, and when setKeyword has supplied a keyword it colors the keyword in red. Row taps
 * read the same list by layout position, so the order on screen is also the order used to pick the
 * seek time.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Comparators.SubtitleComparator;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.Subtitle;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class SubtitleAdapter extends RecyclerView.Adapter<SubtitleAdapter.ViewHolder> {

    private Context mContext;
    // サブタイトルアイテムのホルダー
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // 時刻表示のTextView(UI部品)
        public TextView timeTextView;
        // 字幕表示のTextView(UI部品)
        public TextView subTextView;

        /**
         * Taken from the row view; it is cast to Activity for ProgramActivity.newInstance and also
         * used to start that activity.
         */
        private final Context context;

        // コンストラクタ　ここで各Viewと関連づけて　View関連の処理を行う(findViewByIdなど）
        public ViewHolder(View v) {
            super(v);
            context = v.getContext();

            timeTextView = (TextView)v.findViewById(R.id.txt_subtitle_time);
            subTextView = (TextView)v.findViewById(R.id.txt_subtitle_text);

            // クリックリスナー登録
            timeTextView.setOnClickListener(this);
            subTextView.setOnClickListener(this);

        }
        // サブタイトルクリック時の処理
        @Override
        public void onClick(View v) {

            int subtitles_seek = 0;

            // Derived from the program's times by Utils, so every row of this adapter gets the
            // same streaming type.
            int streeam_type = Utils.streamingTypeByTime(currentProgram);

            // シークする位置を字幕表示位置の3秒前にしている（余裕を持たせる）
            subtitles_seek = subtitles.get(getLayoutPosition()).timeMiliseconds -3000;
            // Keeps subtitles in the first three seconds from giving a negative seek: 2000 ms
            // gives -1000 and is reset to 0, while 65000 ms gives 62000.
            if (subtitles_seek < 0){
                subtitles_seek = 0;
            }
            // The fourth argument is a caller label built from this adapter's name and the current
            // stack frame, passed with the program, streaming type and seek position.
            Intent intent = ProgramActivity.newInstance(
                    (Activity) context,
                    currentProgram,
                    "SubtitleAdapter" + " line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                    streeam_type,
                    subtitles_seek);

            //番組詳細Activityへ遷移
            Bundle bundle = ActivityOptions.makeCustomAnimation(context,R.anim.slide_in_from_right,R.anim.slide_out_to_left).toBundle();
            context.startActivity(intent, bundle);
        }
    }

    // サブタイトルアイテムリスト
    private ArrayList<Subtitle> subtitles = null;
    // 番組詳細表示中の番組（Subtitleの元データ）
    private Program currentProgram = null;

    //検索キーワード。字幕中のキーワード部分の強調表示に使う。
    private String keyword = null;

    // 渡されたprogramの持つサブタイティルをリストに変換して保持する
    public SubtitleAdapter(Program program, Context context) {
        currentProgram = program;
        subtitles = new ArrayList<Subtitle>();
        // Copies element by element, so the sort below reorders only this adapter's list and not
        // program.subtitles.
        for (int pos=0; pos<program.subtitles.length; pos++){
            subtitles.add(program.subtitles[pos]);
        }
        sortSubtitleItem(subtitles);
        mContext = context;
    }
    private void sortSubtitleItem(ArrayList<Subtitle> subtitleList){
        Collections.sort(subtitleList, new SubtitleComparator());
    }

    // サブタイトルのCell(サブタイトル表示部分のUI）を生成し、各UID部品を貼り付けるHolderを作成する
    @Override
    public SubtitleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the cell's layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.subtitle_cell, parent, false);

        // ViewHolder.Class にReturnする
        return new SubtitleAdapter.ViewHolder(v);
    }
    /**
     * The keyword is read only when rows are bound, so a change shows only on rows bound
     * afterwards.
     */
    public void setKeyword(String keyword){
        this.keyword = keyword;
    }
    // 各Cell(subtitle_cell)表示を初期化するUIの作成
    @Override
    public void onBindViewHolder(SubtitleAdapter.ViewHolder holder, int position) {
        // サブタイティルのポジションからデータを取得
        Subtitle subtitle = subtitles.get(position);
        // 時刻部分にテキストを設定
        holder.timeTextView.setText(subtitle.time_str);
        // サブタイトルの字幕部分にテキストを設定
        holder.subTextView.setText(subtitle.text);

        // subTextView already holds the plain text; the helper replaces it with a spannable copy
        // of the same text.
        if(keyword != null){
            //字幕にkeywordが含まれる場合のみ、キーワード部分の文字色を変更する。
            setTextViewColorPartial(holder.subTextView,subtitle.text,keyword,Color.RED);
        }
    }
    public void setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
        // SPANNABLE makes getText return a Spannable, so the cast below holds and the span is
        // added in place. Only the first case-sensitive match is colored: in "abcabc" with "bc",
        // characters 1 to 3 turn red.
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();
        int i = fulltext.indexOf(subtext);
        if( i >= 0){
            str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public int getItemCount() {
        return subtitles.size();
    }
}
