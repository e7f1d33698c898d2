/*
 * Lists programs with their subtitles. Each row shows a thumbnail, title, station, broadcast date,
 * a five-star rating and a nested subtitle list built by a fresh SubtitleAdapter. The inner
 * ViewHolder is non-static, so its click handlers read the adapter's programs, keyword and
 * mContext directly. Tapping the row's image, texts or stars opens ProgramActivity; the favorite
 * button opens a dialog offering protect or unprotect, and download. Protection calls either the
 * server API or the terminal API depending on the program's end time; on success it updates the
 * Program in the list, redraws, and sends a local "Protect_success" broadcast.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.FavoriteServerResult;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SubtitleProgramAdapter extends RecyclerView.Adapter<SubtitleProgramAdapter.ViewHolder> {

    /**
     * Log tag; the ViewHolder appends "/ViewHolder" to it.
     */
    private String tag = "SubtitleProgramAdapter";
    private int lastPosition = -1;
    /**
     * Context given by the creator, used for toasts, preferences, the database, starting the
     * download service and broadcasts; the holder's own context, from the row view, is used for
     * dialogs and starting activities.
     */
    private Context mContext;
    // 番組情報とサブタイトルリストを表示するホルダー
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Context context;
        // サムネイル表示のImageView（UI部品)
        public ImageView thumbnailView;
        // タイトル表示のTextView(UI部品)
        public TextView titleView;
        // 局名表示のTextView(UI部品）
        public TextView bcnameView;
        // 放送日表示のTextView(UI部品）
        public TextView dateView;
        // サブタイトルを表示するリスト(UI部品)
        public RecyclerView subtitleRecView;

        public ImageButton add_fav_btn;

        /**
         * Five star images, bound in order to img_rate_star_1 through img_rate_star_5 and filled
         * by setRateStars.
         */
        public ImageView[] rate_stars;

        // サブタイトルリストの内部LayoutManager
        public RecyclerView.LayoutManager subtitleLayoutMgr;
        /**
         * Replaced with a new adapter at every bind.
         */
        public SubtitleAdapter subtitleAdapter;


        /**
         * Clicks on the nested list view itself are only logged; taps on subtitle rows go to
         * SubtitleAdapter's own listeners.
         */
        private View.OnClickListener subtitleRecViewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(tag + "/ViewHolder", "subtitleRecViewListener.onClick()");
            }
        };
        // コンストラクタ　ここで各Viewと関連づけて　View関連の処理を行う(findViewByIdなど）
        public ViewHolder(View v) {
            super(v);
            context = v.getContext();

            thumbnailView = (ImageView) v.findViewById(R.id.img_np_thumb);
            titleView = (TextView) v.findViewById(R.id.txt_np_title);
            bcnameView = (TextView) v.findViewById(R.id.txt_np_bcname);
            dateView = (TextView) v.findViewById(R.id.txt_np_date);
            subtitleRecView = (RecyclerView) v.findViewById(R.id.rec_subtitles);

            add_fav_btn = (ImageButton) v.findViewById(R.id.btn_np_add_fav);

            rate_stars = new ImageView[5];
            int[] star_ids = {
                    R.id.img_rate_star_1,
                    R.id.img_rate_star_2,
                    R.id.img_rate_star_3,
                    R.id.img_rate_star_4,
                    R.id.img_rate_star_5
            };
            // The stars share this holder's onClick, and since they are not add_fav_btn, tapping a
            // star opens the program screen just like tapping the title.
            for (int si = 0; si < rate_stars.length; si++) {
                rate_stars[si] = (ImageView) v.findViewById(star_ids[si]);
                rate_stars[si].setOnClickListener(this);
            }

            //サブタイトルリスト用レイアウトマネージャの設定
            subtitleRecView.setHasFixedSize(true);
            // One span in the vertical direction makes a plain single-column list.
            subtitleLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            subtitleRecView.setLayoutManager(subtitleLayoutMgr);

            // クリックリスナー登録
            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            bcnameView.setOnClickListener(this);
            dateView.setOnClickListener(this);
            subtitleRecView.setOnClickListener(subtitleRecViewListener);

            add_fav_btn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            LOG.i(tag + "/ViewHolder", "onClick()");

            // Compares view ids; every other registered view falls to the else branch and opens
            // the program.
            if (v.getId() == add_fav_btn.getId())  {
                LOG.i(tag + "/ViewHolder", "onClick() if");
                // getLayoutPosition indexes the same programs list that onBindViewHolder reads, so
                // the tapped row's program is used.
                Program program = programs.get(getLayoutPosition());
                onActionButtonClicked(program);
            } else {
                LOG.i(tag + "/ViewHolder", "onClick() else");

                Program program = programs.get(getLayoutPosition());
                int streamingtype = Utils.streamingTypeByTime(program);
                Intent intent = ProgramActivity.newInstance(
                        (Activity) context,
                        program,
                        "SubtitleProgramAdapter" + " line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingtype);

                //番組詳細Activityへ遷移
                Bundle bundle = ActivityOptions.makeCustomAnimation(
                        context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                context.startActivity(intent, bundle);
            }
        }

        /**
         * Sent through LocalBroadcastManager, so only receivers registered in this app for the
         * "Protect_success" action get it.
         */
        private void publishProtectSuccess(){
            Intent intent = new Intent("Protect_success");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

        /**
         * Builds a new dialog on each press, reading the program's current favorite flag for the
         * button label.
         */
        private void onActionButtonClicked(final Program program) {
            LOG.i(tag + "/ViewHolder", "onActionButtonClicked()");

            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View cvLayout = inflater.inflate(R.layout.layout_program_action, null);

            final Button btn_act_protect = (Button) cvLayout.findViewById(R.id.btn_action_protect);
            final Button btn_act_download = (Button) cvLayout.findViewById(R.id.btn_action_download);

            // 保護/保護解除の表示文字列選択
            if (program.favorite == 1) {
                btn_act_protect.setText(R.string.disprotect);
            } else {
                btn_act_protect.setText(R.string.protect);
            }

            // The title is wrapped in a black font tag and parsed as HTML.
            dialog.setTitle(Html.fromHtml("<font color='#000000'>" + program.title + "</font>"));
            dialog.setView(cvLayout);
            // Created before the listener so the listener can dismiss it.
            final AlertDialog alertdialog = dialog.create();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_action_protect:

                            LOG.i(tag, "program.enddate:" + program.enddate);
                            LOG.i(tag, "program.endtime:" + program.endtime);
                            //放送終了前の番組の保護はserverのapiを用い、それ以外はgtvterminalのapiを用いる。
                            if (Integer.valueOf(program.endtime) > Utils.getEpochInt(0)) {
                                LOG.i(tag, "..::CALLING FAVORITE IN SERVER::..");
                                if (program.favorite == 1) {
                                    String func_protection = "unfavorite";
                                    programActionFavoriteGtvTerminal(func_protection,program);
                                } else {
                                    // The preference key is the string the resource names, as the
                                    // writer stores it. A missing key yields "".
                                    String regkey = mContext.getSharedPreferences("PreferInfo",
                                            Context.MODE_PRIVATE).getString(mContext.getString(R.string.sf_key_regkey_hex), "");
                                    programActionFavoriteServer(regkey, program);
                                }
                            } else {
                                LOG.i(tag, "..::CALLING FAVORITE IN GTV TERMINAL::..");
                                String func_protection = null;
                                if (program.favorite == 1) {
                                    func_protection = "unfavorite";
                                } else {
                                    func_protection = "favorite";
                                }
                                programActionFavoriteGtvTerminal(func_protection,program);
                            }
                            break;

                        case R.id.btn_action_download:
                            startDownload(program);
                            break;
                    }
                    // Runs for either button and closes the dialog right away; the API result
                    // arrives later as a toast.
                    alertdialog.dismiss();
                }
            };

            btn_act_protect.setOnClickListener(listener);
            btn_act_download.setOnClickListener(listener);

            // 表示
            alertdialog.show();
        }

        /**
         * If the program is already in downloads, only a toast is shown. Otherwise it is first
         * recorded in the database and then handed to DownloadIntentService as the "program_info"
         * extra.
         */
        private void startDownload(Program program) {

            if (DownloadsFragment.checkExistInDownloads(mContext, program)) {
                Resources res = context.getResources();
                Toast.makeText(mContext, res.getString(R.string.activity_program_already_downloaded), Toast.LENGTH_SHORT).show();
            } else {
                String str = "「" + program.title + "」" + mContext.getString(R.string.download_video_started);
                Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
                DBHelper downloadsDB = new DBHelper(mContext);
                downloadsDB.addProgram(program);

                Intent intent = new Intent(mContext, DownloadIntentService.class);
                intent.putExtra("program_info", program);
                mContext.startService(intent);
                LOG.i(tag, "startDownload() program.gtvid:" + program.gtvid);
            }
        }

        /**
         * Both "favorite" and "unfavorite" pass through this call with the action string
         * unchanged; the program is identified by start and end time, tsid10, tsid16 and service
         * type.
         */
        private void programActionFavoriteGtvTerminal(final String action, final Program currentProgram) {
            ApiManager.getIxvitroApi().programActionUnfavorite(action, currentProgram.starttime, currentProgram.endtime,
                    currentProgram.tsid10, currentProgram.tsid16, currentProgram.service_type, new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult apiResult) {

                    CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                    // Success is decided by the first entry of the check result having result 1;
                    // anything else shows the failure toast.
                    if (checkResult.data[0].result == 1) {
                        if (action.equals("favorite")) {
                            Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                            // Mutates the Program held in programs, so notifyDataSetChanged
                            // redraws it and the dialog label flips on the next open.
                            currentProgram.favorite = 1;
                        } else {
                            Toast.makeText(mContext, R.string.disprotect_success, Toast.LENGTH_SHORT).show();
                            currentProgram.favorite = 0;
                        }
                        //お気に入り登録/解除後のリストを再描画
                        notifyDataSetChanged();
                        publishProtectSuccess();

                    } else {
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseBody) {
                    Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Identifies the program by gtvid with the register key. It only ever sets favorite to 1;
         * unprotecting never takes this path.
         */
        private void programActionFavoriteServer(String registerKey, final Program currentProgram) {
            ApiManager.getIxvitroApi().programActionFavorite(registerKey, currentProgram.gtvid, new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult apiResult) {
                    LOG.i(tag,
                            "programActionFavoriteServer() ApiEventHandler() onSuccess() result.status:" +
                                    apiResult.getDataString("status"));

                    FavoriteServerResult favoriteServerResult = (FavoriteServerResult) apiResult.data.get("favoriteServerResult");
                    // The server reports success as the status string "1".
                    if (favoriteServerResult.status.equals("1")) {

                        Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                        currentProgram.favorite = 1;

                        //お気に入り登録後のリストを再描画
                        notifyDataSetChanged();
                        publishProtectSuccess();
                    } else {
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseBody) {
                    Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // 番組情報のリスト
    private ArrayList<Program> programs = null;

    //検索キーワード。タイトル・局名・字幕中のキーワード部分の強調表示に使う。
    private String keyword = null;


    // 番組リストと現在のActivityのコンテキスト(this.getContext())を受け取る
    public SubtitleProgramAdapter(ArrayList<Program> programList, Context context) {
        LOG.i(tag, "SubtitleProgramAdapter()");
        // The list is held by reference, not copied; the caller's changes show after a notify
        // call.
        programs = programList;
        mContext = context;
    }


    // 番組情報 + サブタイトルのCell(サブタイトル表示部分のUI）を生成し、各UID部品を貼り付けるHolderを作成する
    @Override
    public SubtitleProgramAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LOG.i(tag, "onCreateViewHolder()");
        // program_with_subitle_cellをセットする
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.program_with_subitle_cell, parent, false);

        // ViewHolder.Class にReturnする
        return new SubtitleProgramAdapter.ViewHolder(v);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    // 各Cell(program_with_subitle_cell)表示を初期化するUIの作成
    @Override
    public void onBindViewHolder(SubtitleProgramAdapter.ViewHolder holder, int position) {

        LOG.i(tag, "onCreateViewHolder()");
        // Alternates backgrounds: even positions use cell_back_color_2 and odd ones
        // cell_back_color_1, so position 0 gets color 2.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_2));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_1));

        }

        // Picasso shows empty_thumb until the image loads, and fit scales the image to the view's
        // measured size.
        Program program = programs.get(position);

        //サムネイル画像表示領域にサムネイル画像をfitさせる。
        Picasso.with(mContext).load(program.thumbnail_url)
                .placeholder(R.drawable.empty_thumb)
                .fit()
                .into(holder.thumbnailView);
        // タイトル表示
        holder.titleView.setText(program.title);
        // 局名表示
        holder.bcnameView.setText(program.bcname);
        // 放送日表示
        holder.dateView.setText(program.broadcastDate);
        //星表示
        setRateStars(holder, program.avg_rates);


        // 番組に付随するサブタイトルのリストを初期化（SubtitleAdapterに渡す）
        holder.subtitleAdapter = new SubtitleAdapter(program, mContext);
        holder.subtitleRecView.setAdapter(holder.subtitleAdapter);
        // The nested adapter reads the keyword when it binds its rows, so matches inside subtitles
        // are highlighted as well.
        holder.subtitleAdapter.setKeyword(keyword);

        // The title and station are set again as spannable text, replacing the plain text set
        // above.
        if (keyword != null) {
            //番組名・局名にkeywordが含まれる場合のみ、キーワード部分の文字色を変更する。
            setTextViewColorPartial(holder.titleView, program.title, keyword, Color.RED);
            setTextViewColorPartial(holder.bcnameView, program.bcname, keyword, Color.RED);
        }

    }

    /**
     * Turns rate into whole stars at 20 points each, plus one half star when the remainder is
     * above 10. For example, 73 gives intRate 3 and floatRate 13/20 = 0.65, so stars 0 to 2 are
     * full, star 3 is half and star 4 is empty.
     */
    private void setRateStars(ViewHolder holder, int rate) {
        int intRate = rate / 20;
        float floatRate = rate % 20 / 20.0f;

        for (int i = 0; i < 5; i++) {
            if (i < intRate) {
                holder.rate_stars[i].setImageResource(R.drawable.rate_star_full);
            } else {
                holder.rate_stars[i].setImageResource(R.drawable.rate_star_empty);
            }
        }
        // With five full stars there is no next star to change, and returning here avoids indexing
        // rate_stars[5].
        if (intRate == 5) {
            return;
        }
        // The test is strict: 70 gives 10/20 = 0.5, so star 3 stays empty.
        if (floatRate > 0.5f) {
            holder.rate_stars[intRate].setImageResource(R.drawable.rate_star_half);
        } else {
            holder.rate_stars[intRate].setImageResource(R.drawable.rate_star_empty);
        }
    }

    /**
     * Same as SubtitleAdapter's helper: it colors only the first case-sensitive match.
     */
    public void setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
        view.setText(fulltext, TextView.BufferType.SPANNABLE);
        Spannable str = (Spannable) view.getText();
        int i = fulltext.indexOf(subtext);
        if (i >= 0) {
            str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    @Override
    public int getItemCount() {
        return programs.size();
    }
}
