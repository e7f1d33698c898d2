/*
 * Shows a list of ProgramItem entries as home_cell rows, each with a Picasso thumbnail, the title,
 * the review titles joined by newlines, a five-star rating and a like count. A tap on any row view
 * other than the favorite button opens ProgramActivity with a slide animation, using a streaming
 * type worked out from the program's time. The favorite button opens a dialog with protect and
 * download actions. Each action first sends a "check" request, and only a result of 1 goes on to
 * the favorite/unfavorite request or to a local download through DBHelper and
 * DownloadIntentService. A successful protect change updates the Program's favorite flag in place,
 * rebinds every row and sends a local "Protect_success" broadcast.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.ProgramItem;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProgramRecyclerAdapter extends RecyclerView.Adapter<ProgramRecyclerAdapter.ViewHolder> {

    /**
     * The list is kept as passed, not copied. Binding and getItemCount read it directly, so a
     * change to it shows only after a notify call.
     */
    private ArrayList<ProgramItem> programs;
    /**
     * The adapter's context is used for Picasso, toasts, the DB, the service start and the
     * broadcast. Each ViewHolder uses its own view context for dialogs and for starting
     * activities.
     */
    private Context mContext;
    private int lastPosition = -1;
    private String tag = "ProgramRecyclerAdapter";

    public ProgramRecyclerAdapter(final ArrayList<ProgramItem> programs, Context context) {
        this.programs = programs;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.home_cell, viewGroup, false);
        // The minimum width is half the parent's measured width. If the parent has not been
        // measured yet, the measured width is 0 and no minimum applies.
        view.setMinimumWidth(viewGroup.getMeasuredWidth()/2);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Program pr = programs.get(i).program;
        Picasso.with(mContext)
                .load(pr.thumbnail_url)
                .placeholder(R.drawable.empty_thumb)
                .fit()
                .into(viewHolder.thumbnailView);
        viewHolder.titleView.setText(pr.title);

        // Review titles are joined with the first one alone and each later one after a newline.
        // For example, titles A, B and C give "A\nB\nC".
        if (programs.get(i).program_reviews.length > 0) {
            int length = programs.get(i).program_reviews.length;
            String reviews = "";
            for (int j=0; j<length; j++) {
                if (j == 0)
                    reviews = programs.get(i).program_reviews[j].title;
                else
                    reviews += "\n" + programs.get(i).program_reviews[j].title;
            }

            viewHolder.descView.setText(reviews);
            viewHolder.descView.setVisibility(View.VISIBLE);
        } else {
            // GONE lets the row collapse. The other branch sets VISIBLE again because a recycled
            // holder may still be GONE from an earlier row.
            viewHolder.descView.setVisibility(View.GONE);
        }

        setRateStars(viewHolder, pr.avg_rates);
        viewHolder.likeNumberView.setText(programs.get(i).program.likes);
    }

    // rates runs 0..100, one star per 20
    private void setRateStars(ViewHolder viewHolder, int rates) {
        // For rates 73, rateInt is 3 and rateFraction is 13/20 = 0.65, so stars 0 to 2 are full,
        // star 3 becomes half and star 4 stays empty. For rates 50, the fraction is exactly 0.5,
        // which is not above 0.5, so star 2 stays empty. Only remainders of 11 to 19 give a half
        // star.
        int rateInt = rates / 20;
        float rateFraction = (float)(rates % 20) / 20;

        for (int i=0; i<5; i++) {
            if (i < rateInt) {
                viewHolder.rate_stars[i].setImageResource(R.drawable.rate_star_full);
            } else {
                viewHolder.rate_stars[i].setImageResource(R.drawable.rate_star_empty);
            }
        }

        // At 100, rateInt is 5, so all five stars are already full and there is no further star to
        // set.
        if (rateInt == 5) return;

        if (rateFraction > 0.5f) {
            viewHolder.rate_stars[rateInt].setImageResource(R.drawable.rate_star_half);
        } else {
            viewHolder.rate_stars[rateInt].setImageResource(R.drawable.rate_star_empty);
        }
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * Holds the row's views. It registers itself as the click listener for the thumbnail, title,
     * description, all five stars and the favorite button, so every tap in the row reaches
     * onClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public ImageView thumbnailView;
        public TextView titleView;
        public TextView descView;
        public TextView likeNumberView;
        public ImageView[] rate_stars;
        public Button addFavoriteBtn;

        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();

            thumbnailView = (ImageView) view.findViewById(R.id.image_thumbnail);
            titleView = (TextView) view.findViewById(R.id.txt_program_title);
            descView = (TextView) view.findViewById(R.id.text_description);
            likeNumberView = (TextView) view.findViewById(R.id.text_likenumber);
            addFavoriteBtn = (Button)view.findViewById(R.id.btn_add_favorite);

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
            descView.setOnClickListener(this);
            addFavoriteBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            LOG.i("ProgramRecyclerAdapter ViewHolder", "onClick()");

            // Views are told apart by id. getLayoutPosition picks the item shown in this row at
            // the moment of the tap.
            if (v.getId() == addFavoriteBtn.getId()) {
                onActionButtonClicked(programs.get(getLayoutPosition()).program);
            } else {
                final Program program = programs.get(getLayoutPosition()).program;
                final int streamingType = Utils.streamingTypeByTime(program);
                LOG.i(tag, "--== It is main(home) tab, determining streamingType:" + streamingType + " by program datetime ==-");

                // The holder's context is cast to Activity, so the row's views must have been
                // inflated from an Activity context.
                Intent intent = ProgramActivity.newInstance(
                        (Activity) context,
                        program,
                        "ProgramRecyclerAdapter line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingType
                );
                Bundle options = ActivityOptions.makeCustomAnimation(context,
                        R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left)
                        .toBundle();
                context.startActivity(intent, options);
            }
        }

        /**
         * Builds the action dialog. The protect button reads "disprotect" when favorite is 1 and
         * "protect" otherwise. Both buttons share one listener, which dispatches by id and
         * dismisses the dialog after either tap. The API work it starts is asynchronous, so the
         * dialog closes before any answer arrives.
         */
        private void onActionButtonClicked(final Program program) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.layout_program_action, null);
            final Button btnProtectProg = (Button)view.findViewById(R.id.btn_action_protect);
            final Button btnDownloadProg = (Button)view.findViewById(R.id.btn_action_download);

            if(program.favorite == 1)
                btnProtectProg.setText(R.string.disprotect);
            else
                btnProtectProg.setText(R.string.protect);

            alertDialogBuilder.setTitle(Html.fromHtml("<font color='#000000'>"+program.title+"</font>"));
            alertDialogBuilder.setView(view);

            final AlertDialog dialog = alertDialogBuilder.create();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.btn_action_protect:
                            // The action string goes to the API, and programAction reads it again
                            // to decide which favorite value to store.
                            String api_action = program.favorite == 1 ? "unfavorite" : "favorite";
                            checkAndPlayRecordedProgram(program, R.id.btn_action_protect, api_action);
                            break;

                        case R.id.btn_action_download:
                            // The download path never reads the action string, so an empty one is
                            // passed.
                            checkAndPlayRecordedProgram(program, R.id.btn_action_download, "");
                            break;

                        default:
                            break;
                    }
                    dialog.dismiss();
                }
            };

            btnProtectProg.setOnClickListener(listener);
            btnDownloadProg.setOnClickListener(listener);

            dialog.show();
        }
    }

    /**
     * If DownloadsFragment reports the program as already downloaded, a short toast is shown and
     * nothing else happens. Otherwise the program is stored through DBHelper before
     * DownloadIntentService is started with the program under the "program_info" extra.
     */
    private void startDownload(Program program) {
        LOG.i(tag, "startDownload()");

        if (DownloadsFragment.checkExistInDownloads(mContext, program)) {
            Toast.makeText(mContext, "すでにダウンロードした番組です。", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext,
                "「"+program.title+"」" + mContext.getString(R.string.download_video_started), Toast.LENGTH_LONG).show();

        DBHelper dbHelper = new DBHelper(mContext);
        dbHelper.addProgram(program);

        Intent intent = new Intent(mContext, DownloadIntentService.class);
        intent.putExtra("program_info", program);
        mContext.startService(intent);

        LOG.i(tag, "startDownload() program.gtvid:" + program.gtvid);
    }

    /**
     * Sends the given action together with the start and end times, both tsid fields and the
     * service type that identify the program. On success, the first entry of the CheckResult
     * stored under "check" decides the outcome: 1 sets favorite to 1 for "favorite" and to 0 for
     * anything else. Any other result, or a failed request, shows protect_failure and leaves the
     * flag unchanged.
     */
    private void programAction(final String action, final Program currentProgram) {
        LOG.i(tag, "programAction()");

        ApiManager.getIxvitroApi().programActionUnfavorite(
                action, currentProgram.starttime, currentProgram.endtime, currentProgram.tsid10, currentProgram.tsid16,
                currentProgram.service_type, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        CheckResult check = ((CheckResult)result.data.get("check"));

                        if (check.data[0].result == 1) {
                            if (action.equals("favorite")) {
                                Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                                currentProgram.favorite = 1;
                            } else {
                                Toast.makeText(mContext, R.string.disprotect_success, Toast.LENGTH_SHORT).show();
                                currentProgram.favorite = 0;
                            }

                            // Rebinding all rows picks up the changed flag, and the next dialog
                            // for this program then shows the opposite label.
                            notifyDataSetChanged();
                            publishProtectSuccess();
                        } else {
                            Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * This is the first step of both dialog actions. It sends "check" with the same program
     * fields, and only a first result of 1 continues to the action that buttonId selects. Any
     * other result shows a toast specific to that action. A failed request shows the same
     * could-not-be-checked toast for both actions.
     */
    private void checkAndPlayRecordedProgram(final Program checkedProgram, final int buttonId, final String programAction) {
        LOG.i(tag, "checkAndPlayRecordedProgram()");

        ApiManager.getIxvitroApi().programActionUnfavorite(
                "check", checkedProgram.starttime, checkedProgram.endtime, checkedProgram.tsid10, checkedProgram.tsid16,
                checkedProgram.service_type, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        CheckResult check = ((CheckResult)result.data.get("check"));

                        if (check.data[0].result == 1) {
                            if(buttonId == R.id.btn_action_protect)
                                programAction(programAction, checkedProgram);
                            else if(buttonId == R.id.btn_action_download)
                                startDownload(checkedProgram);

                        } else {
                            if(buttonId == R.id.btn_action_protect)
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_program_protection_failed), Toast.LENGTH_SHORT).show();
                            else if(buttonId == R.id.btn_action_download)
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_download_failed), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.activity_program_could_not_be_checked), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this app for the
     * "Protect_success" action get it. The intent carries no extras.
     */
    private void publishProtectSuccess() {
        Intent intent = new Intent("Protect_success");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
