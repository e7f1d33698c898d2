/*
 * Fills rows with a Picasso thumbnail, broadcaster name, date, a five-star rating derived from
 * avg_rates and a description, and colors the first match of an optional search keyword red. When
 * isNext is set, row taps go to a registered next-item listener. Otherwise a tap opens the offline
 * player for a downloaded program, or ProgramActivity with a streaming type picked from the host
 * activity's class name. The action button opens a dialog that queues a download, or protects or
 * unprotects through one of two APIs chosen by whether the end time is still ahead. A successful
 * protection change updates Program.favorite, rebinds the list and sends a local "Protect_success"
 * broadcast.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import com.ixvitro.tvapp.Activities.IxvitroActivity;
import com.ixvitro.tvapp.Activities.OfflinePlayActivity;
import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.FavoriteServerResult;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.Fragments.PageFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.LocalStreamingService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class NextProgramRecAdapter extends RecyclerView.Adapter<NextProgramRecAdapter.ViewHolder>{

    private String tag = "NextProgramRecAdapter";

    /**
     * The caller's list, read directly for counts, binding and clicks. Protection results write
     * their favorite flag back into these same Program objects.
     */
    private ArrayList<Program> programs;
    /**
     * This is the application context when the adapter is built from an IxvitroActivity, otherwise
     * the given context or the fragment's. It is used for toasts, services, preferences and the
     * database, while screens are started from each holder's own view context.
     */
    private Context mContext;
    private IxvitroActivity activity;
    private PageFragment fragment;

    private int lastPosition = -1;

    /**
     * When true, taps other than the action button go to a registered listener instead of opening
     * a screen.
     */
    private boolean isNext = false;
    /**
     * Null turns highlighting off. Any other value is searched for in title, bcname and
     * description on each bind.
     */
    private String keyword = null;

    /**
     * Read when each holder is created, so it only affects holders made afterwards. Only the third
     * constructor sets it.
     */
    private boolean hideActionButton = false;

    // 配信タイプ (GiraffePlayer.STREAMING_TYPE_VOD など)
    // On the main (history) tab this value is set according to the sub tab clicked.
    private int streamingType;

    /**
     * At most one listener of each type is held. onClick prefers pro_clickEventListener when both
     * are set, and with neither set a tap in the next list does nothing.
     */
    private OfflinePlayActivity.IMethodCaller ofl_clickEventListener;
    private ProgramActivity.IMethodCaller pro_clickEventListener;
    public void setItemClickListener(ProgramActivity.IMethodCaller clickEventListener) {
        this.pro_clickEventListener = clickEventListener;
    }
    public void setItemClickListener(OfflinePlayActivity.IMethodCaller clickEventListener) {
        this.ofl_clickEventListener = clickEventListener;
    }

    /**
     * The four constructors differ only in which context they keep and which optional field they
     * fill. streamingType stays 0 unless the fragment constructor or setStreamingType sets it.
     */
    public NextProgramRecAdapter(ArrayList<Program> items, boolean isNext, IxvitroActivity activity) {
        LOG.i(tag, "NextProgramRecAdapter() 2");
        programs = items;
        this.activity = activity;
        this.mContext = activity.getApplicationContext();
        this.isNext = isNext;
    }

    public NextProgramRecAdapter(ArrayList<Program> items, boolean isNext, Context context) {
        LOG.i(tag, "NextProgramRecAdapter() 1");
        programs = items;
        mContext = context;
        this.isNext = isNext;
    }

    public NextProgramRecAdapter(ArrayList<Program> items, boolean isNext, Context context, boolean hideActionButton) {
        LOG.i(tag, "NextProgramRecAdapter() 3");
        programs = items;
        mContext = context;
        this.isNext = isNext;
        this.hideActionButton = hideActionButton;
    }

    /**
     * fragment.getContext() is read at construction, so the fragment must already be attached for
     * mContext to be non-null.
     */
    public NextProgramRecAdapter(ArrayList<Program> items, boolean isNext, PageFragment fragment, int streamingType) {
        LOG.i(tag, "NextProgramRecAdapter() streamingType():" + streamingType);
        programs = items;
        this.fragment = fragment;
        mContext = fragment.getContext();
        this.isNext = isNext;
        this.streamingType = streamingType;
    }

    /**
     * Only matters when the host's class name is MainActivity. For SearchActivity,
     * GenreDetailActivity and any other host, onClick overwrites the field before using it.
     */
    public void setStreamingType(int streamingType) {
        LOG.i(tag, "setStreamingType() streamingType:" + streamingType);
        this.streamingType = streamingType;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LOG.i(tag, "onCreateViewHolder()");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.next_program_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position){
        LOG.i(tag, "onBindViewHolder()");

        // Set on every bind because holders are recycled. Position 0 gets cell_back_color_2,
        // position 1 gets cell_back_color_1, and so on.
        if (position % 2 == 0) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_2));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_1));
        }

        // The thumbnail request below shows empty_thumb until the image arrives, then scales the
        // image to the view's measured size.
        Program program = programs.get(position);

        //Use Picasso to download image to imageView
        Picasso.with(mContext)
                .load(program.thumbnail_url)
                .placeholder(R.drawable.empty_thumb).fit()
                .into(holder.thumbnailView);

        holder.titleView.setText(program.title);
        holder.bcnameView.setText(program.bcname);
        holder.dateView.setText(program.broadcastDate);

        // The stars are redrawn from avg_rates on every bind, see setRateStars.
        setRateStars(holder, program.avg_rates);

        // When a keyword is set, the three fields are set again below as spannable text, replacing
        // the plain text set here.
        holder.descriptionView.setText(program.description);

        // 検索画面での場合文字強調する
        // input: widget id, source text, keyword text, color
        if (keyword != null) {
            // Matching is case-sensitive and colors only the first occurrence in each field.
            // Fields without a match keep plain text.
            setTextViewColorPartial(holder.titleView, program.title, keyword, Color.RED);
            setTextViewColorPartial(holder.bcnameView, program.bcname, keyword, Color.RED);
            setTextViewColorPartial(holder.descriptionView, program.description, keyword, Color.RED);
        }
    }

    /**
     * avg_rates is read as 20 points per star: the quotient gives the full stars and the remainder
     * decides the next star. Example: 73 gives rate 3 and remain 13/20 = 0.65, so stars 1–3 are
     * full, star 4 is half and star 5 is empty. With 70, remain is exactly 0.5, which is not above
     * 0.5, so star 4 stays empty.
     */
    private void setRateStars(ViewHolder holder, int avg_rates){
        int rate = avg_rates / 20;
        float remain = (float) (avg_rates % 20) / 20;

        // reset stars
        for (int i = 0; i < 5; i++) {
            // Every star is reset first because a recycled holder still shows the previous row's
            // images.
            if (i < rate) {
                holder.rate_stars[i].setImageResource(R.drawable.rate_star_full);
            } else {
                holder.rate_stars[i].setImageResource(R.drawable.rate_star_empty);
            }
        }

        // With five full stars there is no next slot, and returning here keeps rate_stars[rate]
        // inside the five-element array. Inputs from 0 to 119 keep rate between 0 and 5.
        if (rate == 5) {
            return;
        } else {
            if (remain > 0.5) {
                holder.rate_stars[rate].setImageResource(R.drawable.rate_star_half);
            } else {
                holder.rate_stars[rate].setImageResource(R.drawable.rate_star_empty);
            }
        }

    }

    /**
     * Use this method when only part of TextView strings need to be colored
     *
     * @param view
     * @param fullText
     * @param part
     * @param color
     */
    public void setTextViewColorPartial (TextView view, String fullText, String part, int color) {
        LOG.i(tag, "setTextViewColorPartial()");

        // Setting the text with BufferType.SPANNABLE is what makes the cast to Spannable on the
        // next line valid.
        view.setText(fullText, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable)view.getText();
        // Example: fullText "News Live" with part "Live" gives start 5 and end 9, so only "Live"
        // turns red.
        int start = fullText.indexOf(part);
        if (start < 0){
            // 文字列の一部 が 完全な文字列に含まれていない場合、何もしない
        } else {
            int end = start + part.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either
            // edge of the range.
            s.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    @Override
    public int getItemCount() {
        return programs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View backView;
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView bcnameView;
        public TextView dateView;
        public TextView descriptionView;
        public ImageButton add_fav_btn;

        public ImageView[] rate_stars;

        private final Context context;

        public ViewHolder(View view) {
            super(view);

            // This is the context of the inflated row. onClick compares its class name and casts
            // it to Activity to launch screens.
            context = view.getContext();

            thumbnailView = (ImageView) view.findViewById(R.id.img_np_thumb);
            titleView = (TextView) view.findViewById(R.id.txt_np_title);
            bcnameView = (TextView) view.findViewById(R.id.txt_np_bcname);
            dateView = (TextView) view.findViewById(R.id.txt_np_date);
            descriptionView = (TextView) view.findViewById(R.id.txt_np_desc);
            add_fav_btn = (ImageButton) view.findViewById(R.id.btn_np_add_fav);

            // Hide action button if requested
            if (hideActionButton) {
                // INVISIBLE hides the button but keeps its space in the layout.
                add_fav_btn.setVisibility(View.INVISIBLE);
            }

            // Put the 5 stars into ImageView[]
            rate_stars = new ImageView[5];
            // The id order puts the first star in slot 0, which setRateStars relies on when it
            // fills stars from the left.
            int[] ids = new int[] {R.id.img_rate_star_1, R.id.img_rate_star_2,
                    R.id.img_rate_star_3, R.id.img_rate_star_4, R.id.img_rate_star_5};
            for (int i = 0; i < rate_stars.length; i++) {
                rate_stars[i] = (ImageView) view.findViewById(ids[i]);
                // Stars share the row's listener, so tapping one falls through to the same row
                // action as the text views.
                rate_stars[i].setOnClickListener(this);
            }

            thumbnailView.setOnClickListener(this);
            titleView.setOnClickListener(this);
            bcnameView.setOnClickListener(this);
            dateView.setOnClickListener(this);
            descriptionView.setOnClickListener(this);
            add_fav_btn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            LOG.i("NextProgramRecAdapter ViewHolder", "onClick() activity:" + context.getClass().getSimpleName());

            // The action button is matched by id. Every other view in the row leads to the same
            // row action.
            if (v.getId() == add_fav_btn.getId()) {
                LOG.i("NextProgramRecAdapter ViewHolder", "onClick() if 1");
                // getLayoutPosition resolves the holder to its current item at tap time.
                Program currentProgram = programs.get(getLayoutPosition());
                onActionButtonClicked(currentProgram);
            } else if (isNext) {
                // 次の番組一覧のクリックは登録されたリスナーに委ねる
                if (pro_clickEventListener != null) {
                    LOG.i("NextProgramRecAdapter ViewHolder", "onClick() if 2");
                    pro_clickEventListener.onNextItemClicked(getLayoutPosition());
                } else if (ofl_clickEventListener != null){
                    LOG.i("NextProgramRecAdapter ViewHolder", "onClick() else 2");
                    ofl_clickEventListener.onNextItemClicked(getLayoutPosition());
                }

            } else {
                LOG.i("NextProgramRecAdapter ViewHolder", "onClick() else 1");
                Program program = programs.get(getLayoutPosition());
                LOG.i("NextProgramRecAdapter ViewHolder", "onClick() else 1 program.hasBeenDownloaded:" + program.hasBeenDownloaded);

                // 呼び出し元のアクティビティに応じて配信タイプを決める
                if (context.getClass().getSimpleName().equals("SearchActivity")) {
                    // Search results and genre lists pick the type from the program's time. The
                    // result goes into the adapter-wide field, not a local.
                    streamingType = Utils.streamingTypeByTime(program);
                    LOG.i(tag, "--== It is SearchActivity, determining streamingType:" + streamingType + " by program datetime ==-");
                } else if (context.getClass().getSimpleName().equals("GenreDetailActivity")) {
                    streamingType = Utils.streamingTypeByTime(program);
                    LOG.i(tag, "--== It is genre tab, determining streamingType:" + streamingType + " by program datetime ==-");
                } else if (context.getClass().getSimpleName().equals("MainActivity")) {
                    // Nothing is assigned here, so the value last given by the fragment
                    // constructor or setStreamingType is used.
                    LOG.i(tag, "--== It is main(history) tab, determining streamingType:" + streamingType + " by sub tab clicked ==-");
                } else {
                    // Any other host, matched by exact simple class name, falls back to VOD.
                    streamingType = GiraffePlayer.STREAMING_TYPE_VOD;
                }

                // If already downloaded, start offline player
                // Start the local streaming service and then launch the offline player
                if (program.hasBeenDownloaded) {
                    // The service is started through mContext before the offline player opens. The
                    // player receives the program and its row position.
                    Intent local_intent = new Intent(mContext, LocalStreamingService.class);
                    mContext.startService(local_intent);

                    // The cast requires the row's context to be an Activity, otherwise a
                    // ClassCastException is thrown.
                    Intent intent = OfflinePlayActivity.newInstance((Activity) context, program, getLayoutPosition());
                    Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                    context.startActivity(intent, bundle);
                    // If not downloaded, start program activity with the streaming type determined above
                } else {
                    // The caller tag pairs the class name with the source position read from a new
                    // Throwable's first stack frame.
                    Intent intent = ProgramActivity.newInstance((Activity) context, program, "NextProgramRecAdapter line:" + new Throwable().getStackTrace()[0].getLineNumber(), streamingType);
                    Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                    context.startActivity(intent, bundle);
                }
            }
        }

        private void onActionButtonClicked(Program program) {
            LOG.i("NextProgramRecAdapter ViewHolder", "onActionButtonClicked()");

            // The dialog is built on the row's own context rather than mContext, which may be the
            // application context, because an AlertDialog needs an Activity context to show.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with a null parent, so the layout's root parameters are not applied until
            // setView attaches it.
            final View view = inflater.inflate(R.layout.layout_program_action, null);

            final Button btn_protect = (Button) view.findViewById(R.id.btn_action_protect);
            Button btn_download = (Button)view.findViewById(R.id.btn_action_download);

            // 保護状態により、ボタンの文字を変える
            if (program.favorite == 1) {
                // The label depends only on favorite == 1. Any other value, including 0, shows the
                // protect label.
                btn_protect.setText(R.string.disprotect);
            } else {
                btn_protect.setText(R.string.protect);
            }

            // 番組のタイトルをアクションダイアログに設定する
            String dialog_title = "<font color='#000000'>" + program.title + "</font>";
            // The title is parsed as HTML so that the font tag colors it black. Markup characters
            // inside program.title are parsed as well.
            builder.setTitle(Html.fromHtml(dialog_title));
            builder.setView(view);
            // Created once per tap and captured by the listener so that either button can dismiss
            // it.
            final AlertDialog dialog = builder.create();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons share this listener and are told apart by id. The dialog is
                    // dismissed as soon as a request is sent, before any API response arrives.
                    switch (v.getId()) {
                        case R.id.btn_action_protect:
                            LOG.i(tag, "program.enddate:" + program.enddate);
                            LOG.i(tag, "program.endtime:" + program.endtime);
                            // endtime is parsed with Integer.valueOf, so a non-numeric value
                            // throws NumberFormatException. An end time greater than
                            // Utils.getEpochInt(0) takes the first branch.
                            boolean isReservation = Integer.valueOf(program.endtime) > Utils.getEpochInt(0);
                            if (isReservation) {
                                LOG.i(tag, "..::CALLING FAVORITE IN SERVER::..");
                                // Not yet ended: protect via server, unprotect via GTV terminal
                                if (program.favorite == 1) {
                                    programActionFavoriteGtvTerminal("unfavorite", program);
                                } else {
                                    // The preference key is the string resource's value, as the
                                    // stored value is written. An absent value yields an empty
                                    // string.
                                    SharedPreferences pref = mContext.getSharedPreferences("PreferInfo", Context.MODE_PRIVATE);
                                    String regkey = pref.getString(mContext.getString(R.string.sf_key_regkey_hex), "");
                                    // The server path only protects. Unprotecting always goes
                                    // through programActionFavoriteGtvTerminal.
                                    programActionFavoriteServer(regkey, program);
                                }
                            } else {
                                LOG.i(tag, "..::CALLING FAVORITE IN GTV TERMINAL::..");
                                // Already ended: handled by GTV terminal
                                String action = program.favorite == 1 ? "unfavorite" : "favorite";
                                // For an ended program the action flips the current state:
                                // favorite 1 sends "unfavorite" and any other value sends
                                // "favorite".
                                programActionFavoriteGtvTerminal(action, program);
                            }

                            break;
                        case R.id.btn_action_download:
                            startDownload(program);
                            break;
                    }
                    dialog.dismiss();
                }
            };

            btn_protect.setOnClickListener(listener);
            btn_download.setOnClickListener(listener);

            dialog.show();
        }

        private void startDownload(Program program) {
            LOG.i("NextProgramRecAdapter ViewHolder", "startDownload()");

            // A program already in downloads only gets a toast; nothing is added or started.
            boolean alreadyExist = DownloadsFragment.checkExistInDownloads(mContext, program);
            if (alreadyExist) {
                // A NullPointerException while building this toast is printed, and the method
                // still returns without downloading.
                try {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.activity_program_already_downloaded), Toast.LENGTH_SHORT).show();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return;
            }

            // To tell the user that downloading has been started
            Toast.makeText(context, "「" + program.title + "」" + mContext.getString(R.string.download_video_started), Toast.LENGTH_LONG).show();

            // The program is written to the database before the download service is started.
            DBHelper dbHelper = new DBHelper(mContext);
            dbHelper.addProgram(program);

            // The whole Program object travels in this intent as an extra.
            Intent intent = new Intent(mContext, DownloadIntentService.class);

            // 選択番組の詳細情報を下記のキー名で渡す
            intent.putExtra("program_info", program);
            mContext.startService(intent);

        }

        /**
         * Sends the action string with the program's start and end times and stream identifiers.
         * The local favorite flag changes only inside the success callback.
         */
        private void programActionFavoriteGtvTerminal(String action, Program currentProgram) {
            // GTVターミナルに番組の保護/保護解除を依頼する
            ApiManager.getIxvitroApi().programActionUnfavorite(action, currentProgram.starttime, currentProgram.endtime, currentProgram.tsid10, currentProgram.tsid16, currentProgram.service_type, new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult result) {
                    // The result code is 1 on success, 0 on failure
                    CheckResult checkResult = (CheckResult) result.data.get("check");
                    // Only the first entry of checkResult.data is read. Any result other than 1
                    // shows the failure toast and leaves favorite unchanged.
                    boolean is_success = checkResult.data[0].result == 1;

                    if (is_success) {
                        // action is compared to "favorite" exactly; any other string counts as an
                        // unprotect.
                        if (action.equals("favorite")) {
                            Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                            currentProgram.favorite = 1;

                        } else {
                            Toast.makeText(mContext, R.string.disprotect_success, Toast.LENGTH_SHORT).show();
                            currentProgram.favorite = 0;
                        }

                        // notifyDataSetChanged rebinds every row. Because the Program object
                        // itself was changed, the next dialog for it shows the new label.
                        notifyDataSetChanged();
                        // 保護状態の変更を通知する
                        publishProtectSuccess();
                    } else {
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    // API or transport errors show the same failure toast as an unsuccessful
                    // result, and favorite keeps its old value.
                    Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void programActionFavoriteServer(String reg_key, Program currentProgram) {
            // The program is identified by gtvid together with the registration key read from
            // preferences.
            ApiManager.getIxvitroApi().programActionFavorite(reg_key, currentProgram.gtvid, new ApiEventHandler() {
                @Override
                public void onSuccess(ApiResult result) {
                    LOG.i(tag, "programActionFavoriteServer() ApiEventHandler() onSuccess() result.status:" + result.getDataString("status"));
                    FavoriteServerResult favoriteServerResult = (FavoriteServerResult) result.data.get("favoriteServerResult");

                    // status must be the string "1". A success here can only set favorite to 1,
                    // never clear it.
                    if (favoriteServerResult.status.equals("1")) {
                        Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                        currentProgram.favorite = 1;
                        notifyDataSetChanged();
                        // 保護状態の変更を通知する
                        publishProtectSuccess();
                    } else {
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void publishProtectSuccess() {
            LOG.i("NextProgramRecAdapter ViewHolder", "publishProtectSuccess()");
            // Sends a local broadcast with action "Protect_success" and no extras. It reaches only
            // receivers registered with LocalBroadcastManager for that action, and they learn that
            // a change happened but not which program changed.
            Intent intent = new Intent("Protect_success");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }

    }

}
