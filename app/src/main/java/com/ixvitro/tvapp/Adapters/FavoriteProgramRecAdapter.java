/*
 * A RecyclerView adapter over a list of Program objects, working in one of two modes fixed at
 * construction by isFavorite: favorites (live programs) or downloads (offline copies). Binding
 * alternates row colours and picks one of four progress displays from program_state,
 * hasBeenDownloaded and progressPercentage, where hasBeenDownloaded is read as "download in
 * progress". The ViewHolder routes taps: the action button opens a protect/download dialog in
 * favorites mode or hands deletion to the DownloadsFragment listener in downloads mode, and the
 * other views open ProgramActivity or start LocalStreamingService and OfflinePlayActivity. Protect
 * requests go through ApiManager, to the server or the terminal depending on the program's end
 * time, and each success sends a local "Protect_success" broadcast. The list is kept by reference,
 * so removals here change the caller's list too.
 */
package com.ixvitro.tvapp.Adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.LocalStreamingService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FavoriteProgramRecAdapter extends RecyclerView.Adapter<FavoriteProgramRecAdapter.ViewHolder> {
    /**
     * Set through setDeleteClickEventListener; called without a null check in downloads mode, so
     * it must be set before a delete button is tapped.
     */
    private DownloadsFragment.IMethodCaller deleteBtnClickListener;
	/**
	 * The caller's list object itself, not a copy; every position from getLayoutPosition indexes
	 * into it.
	 */
	private ArrayList<Program> programs;
    private Context mContext;
	private String TAG = "FavoriteProgramRecAdapter";
	/**
	 * True for the favorites tab, false for downloads; read by each ViewHolder when it is built,
	 * so it decides the icon and click behaviour for the adapter's whole life.
	 */
	private boolean isFavorite;
	private int lastPosition = -1;


	public FavoriteProgramRecAdapter(ArrayList<Program> programs, Context context, boolean isFavorite_){
		LOG.i(TAG, "FavoriteProgramRecAdapter() line:" + new Throwable().getStackTrace()[0].getLineNumber());
		this.programs = programs;
		this.mContext = context;
		this.isFavorite = isFavorite_;
	}

	/**
	 * Needed only in downloads mode, where the action button deletes through this listener.
	 */
	public void setDeleteClickEventListener(DownloadsFragment.IMethodCaller listener) {
		LOG.i(TAG, "setDeleteClickEventListener()");
		this.deleteBtnClickListener = listener;
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		LOG.i(TAG, "onCreateViewHolder()");

		// attachToRoot is false because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.program_fav_cell,parent,false);

		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		LOG.i(TAG, "onBindViewHolder() position:" + position);
		// Even positions get cell_back_color_2 and odd ones cell_back_color_1; for example
		// position 3 gets colour 1.
		if(position%2 == 0) {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_2));
		} else {
			holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.cell_back_color_1));
		}

        Program currentProgram = this.programs.get(position);

        // Picasso loads asynchronously, showing empty_thumb until the image arrives; fit() scales
        // it to the view's measured size.
        Picasso.with(this.mContext).load(currentProgram.thumbnail_url)
							.placeholder(R.drawable.empty_thumb)
							.fit()
							.into(holder.thumbnailView);

        holder.titleView.setText(currentProgram.title);
        holder.bcnameView.setText(currentProgram.bcname);
        holder.dateView.setText(currentProgram.broadcastDate);
        holder.descriptionView.setText(currentProgram.description);

		LOG.i(TAG, "onBindViewHolder() program.program_state:" + currentProgram.title);

		// Branch order matters: program_state 0 wins over the download flags. Cases: state 0 shows
		// the building title only; downloading at 0 shows spinner and building title; downloading
		// at e.g. 40 shows "40%"; not downloading hides all four. If hasBeenDownloaded is true and
		// progressPercentage is below zero, no branch matches and a recycled row keeps its
		// previous visibilities.
		if (currentProgram.program_state == 0){
			//show building title only
			holder.progressBarBuildingFile.setVisibility(View.GONE);
			holder.progressTitleBuildingFile.setVisibility(View.VISIBLE);
			holder.progressPercentageTitle.setVisibility(View.GONE);
			holder.progressPercentageValue.setVisibility(View.GONE);
		} else if (currentProgram.hasBeenDownloaded && currentProgram.progressPercentage == 0){
			//downloading, no progress yet
			holder.progressBarBuildingFile.setVisibility(View.VISIBLE);
			holder.progressTitleBuildingFile.setVisibility(View.VISIBLE);
			holder.progressPercentageTitle.setVisibility(View.GONE);
			holder.progressPercentageValue.setVisibility(View.GONE);
		}else if (currentProgram.hasBeenDownloaded && currentProgram.progressPercentage > 0) {
			//downloading, show percentage
			holder.progressBarBuildingFile.setVisibility(View.GONE);
			holder.progressTitleBuildingFile.setVisibility(View.GONE);
			holder.progressPercentageTitle.setVisibility(View.VISIBLE);
			holder.progressPercentageValue.setVisibility(View.VISIBLE);
			holder.progressPercentageValue.setText(currentProgram.progressPercentage + "%");
		}else if  (!currentProgram.hasBeenDownloaded){
			//not downloading
			holder.progressBarBuildingFile.setVisibility(View.GONE);
			holder.progressTitleBuildingFile.setVisibility(View.GONE);
			holder.progressPercentageTitle.setVisibility(View.GONE);
			holder.progressPercentageValue.setVisibility(View.GONE);
		}
    }

	@Override
	public int getItemCount() {

		return programs.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnailView;
		public TextView titleView;
		public TextView bcnameView;
		public TextView dateView;
		public TextView descriptionView;
		public ImageButton add_fav_btn;
		public ImageView selectedView;

		public boolean selected = false;
		/**
		 * The item view's context, used as an Activity for dialogs and startActivity; mContext is
		 * the adapter's own context, used for toasts and services.
		 */
		private final Context context;

	   /**
	    * ProgressBar and its Title shown while the file is being built.
	    */
		public ProgressBar progressBarBuildingFile;
		public TextView progressTitleBuildingFile;

		/**
		 * Progress percentage and its Title shown during download.
		 */
		public TextView progressPercentageValue;
		public TextView progressPercentageTitle;

		public ViewHolder(View itemView) {
			super(itemView);
			LOG.i(TAG+"/ViewHolder", "ViewHolder()");
			context = itemView.getContext();
			thumbnailView = (ImageView) itemView.findViewById(R.id.img_fav_thumb);
			titleView = (TextView) itemView.findViewById(R.id.txt_fav_title);
			bcnameView = (TextView) itemView.findViewById(R.id.txt_fav_bcname);
			dateView  = (TextView) itemView.findViewById(R.id.txt_fav_date);
			descriptionView = (TextView)itemView.findViewById(R.id.txt_fav_desc);
			add_fav_btn = (ImageButton)itemView.findViewById(R.id.btn_fav_add_fav);
			selectedView = (ImageView)itemView.findViewById(R.id.img_fav_selected);

			//enable long click for title description
			thumbnailView.setLongClickable(true);
			titleView.setLongClickable(true);
			bcnameView.setLongClickable(true);
			dateView.setLongClickable(true);
			descriptionView.setLongClickable(true);


			// The icon is fixed per holder: add_fav in favorites mode, delete in downloads mode.
			if (isFavorite){
				add_fav_btn.setImageResource(R.drawable.add_fav);
			}else{
				add_fav_btn.setImageResource(R.drawable.delete);
			}


			progressBarBuildingFile = (ProgressBar) itemView.findViewById(R.id.progress_bar_building_file);
			progressTitleBuildingFile = (TextView) itemView.findViewById(R.id.progress_title_building_file);

			progressPercentageValue = (TextView) itemView.findViewById(R.id.progress_percentage_value);
			progressPercentageTitle = (TextView) itemView.findViewById(R.id.progress_percentage_title);

			// The five content views and the button share one onClick, which tells the button
			// apart by its id.
			thumbnailView.setOnClickListener(this);
			titleView.setOnClickListener(this);
			bcnameView.setOnClickListener(this);
			dateView.setOnClickListener(this);
			descriptionView.setOnClickListener(this);
			add_fav_btn.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			LOG.i(TAG+"/ViewHolder", "onClick()");

			// getLayoutPosition gives the row's current position, which indexes programs directly.
			if (v.getId() == add_fav_btn.getId()){

				// The action button is refused while the program is downloading, in both modes.
				boolean isCurrentlyDownloading = programs.get(getLayoutPosition()).hasBeenDownloaded;
				if (isCurrentlyDownloading){
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.toast_cannot_be_deleted_during_download),
							Toast.LENGTH_SHORT).show();

				} else {

					onActionButtonClicked(programs.get(getLayoutPosition()));
				}
			} else if (isFavorite) {
				//live mode
				// Start Program activity
				Program clickedProgram = programs.get(getLayoutPosition());
				// Utils picks the streaming type from the program's date and time, which
				// ProgramActivity receives.
				int streamingType = Utils.streamingTypeByTime(clickedProgram);
				LOG.i(TAG, "--== It is favorites tab, determining streamingType:"+streamingType+" by program datetime ==-");
				// The cast needs an Activity context; rows inflated from any other context would
				// throw ClassCastException here.
				Intent intent = ProgramActivity.newInstance((Activity)context,
						clickedProgram,
						"FavoriteProgramRecAdapter line:" + new Throwable().getStackTrace()[0].getLineNumber(),
						streamingType);

				Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
				context.startActivity(intent, bundle);

			} else{

				// Downloads mode: playback is refused while downloading; otherwise the streaming
				// service starts before OfflinePlayActivity opens with the program and its
				// position.
				boolean isCurrentlyDownloading = programs.get(getLayoutPosition()).hasBeenDownloaded;
				if (isCurrentlyDownloading){
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.toast_its_now_downloading),
							Toast.LENGTH_SHORT).show();

				} else {
					//start LocalStreamingService
					startLocalStreamingService();

					Intent intent = OfflinePlayActivity.newInstance((Activity)context,
							programs.get(getLayoutPosition()), getLayoutPosition());

					Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
					context.startActivity(intent, bundle);
				}

			}
		}

		private void onActionButtonClicked(final Program program){
			LOG.i(TAG+"/ViewHolder", "onActionButtonClicked()");
			if (isFavorite){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View convertView = inflater.inflate(R.layout.layout_program_action,null);

				Button protect = (Button)convertView.findViewById(R.id.btn_action_protect);
				Button download= (Button)convertView.findViewById(R.id.btn_action_download);
				// favorite 1 means the program is protected, so the button offers to remove
				// protection.
				if (program.favorite==1){
					protect.setText(R.string.disprotect);
				} else {
					protect.setText(R.string.protect);
				}
				// Html.fromHtml renders the title in black (#000000).
				builder.setTitle((Html.fromHtml("<font color='#000000'>" + program.title + "</font>")));
				builder.setView(convertView);
				// The dialog is created before the listener so the listener can dismiss it
				// afterwards.
				final AlertDialog dialog = builder.create();
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()){
							case R.id.btn_action_protect:

								/***check for favorite at server or gtv terminal***/
								LOG.i(TAG, "program.enddate:" + program.enddate);
								LOG.i(TAG, "program.endtime:" + program.endtime);
									// endtime is parsed as an integer and compared with
									// Utils.getEpochInt(0): a larger endtime takes the server
									// path, otherwise the terminal path. A non-numeric endtime
									// makes Integer.valueOf throw NumberFormatException.
									if(Integer.valueOf(program.endtime) > Utils.getEpochInt(0)){
										//call favorite in server
										LOG.i(TAG, "..::CALLING FAVORITE IN SERVER::..");

										// Even on the server path, removing protection goes to the
										// terminal call.
										if(program.favorite==1){
											//When already favorite
											programActionFavoriteGtvTerminal("unfavorite", program);
										}else {
											// The preference key is the string resource's value,
											// as the writer uses it. The key is empty when unset.
											String strRegKey = mContext.getSharedPreferences("PreferInfo",Context.MODE_PRIVATE)
													.getString(mContext.getString(R.string.sf_key_regkey_hex), "");
											programActionFavoriteServer(strRegKey, program);
										}

									}else{
										//call favorite in gtv terminal
										LOG.i(TAG, "..::CALLING FAVORITE IN GTV TERMINAL::..");

										// On the terminal path, the action simply toggles the
										// program's current state.
										String action = (program.favorite == 1)? "unfavorite" : "favorite";
										programActionFavoriteGtvTerminal(action, program);
									}
								break;

							case R.id.btn_action_download:
								startDownload(program);
								break;
						}
						// Dismissed right after either button, before the asynchronous API call
						// has answered.
						dialog.dismiss();
					}
				};
				protect.setOnClickListener(clickListener);
				download.setOnClickListener(clickListener);
				dialog.show();
			}else {
                // Downloads mode: the deleting listener receives the row position.
                deleteBtnClickListener.onDeleteBtnClicked(getLayoutPosition());
			}
		}

		/**
		 *          Start Download process
		 * @param program current program to download
         */
		private void startDownload(Program program){
			LOG.i(TAG + "/ViewHolder", "startDownload()");

			// Duplicates are detected through DownloadsFragment against the stored downloads.
			boolean is_already_in_download_list = DownloadsFragment.checkExistInDownloads(mContext, program);

			//check download list whether there is gtvid in local db
			if (is_already_in_download_list){
				Toast.makeText(mContext, "すでにダウンロードした番組です。", Toast.LENGTH_SHORT).show();
			} else {
				String message = "「" + program.title + "」" + mContext.getString(R.string.download_video_started);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                // Insert current program to local db
                DBHelper dbHelper = new DBHelper(mContext);
                // The program is stored in the local database before DownloadIntentService starts
                // with it under "program_info"; putExtra accepts it only because Program is
                // Serializable or Parcelable.
                dbHelper.addProgram(program);

				//Start DownloadIntentService
				Intent i = new Intent(mContext, DownloadIntentService.class);
				i.putExtra("program_info", program);
				mContext.startService(i);

                LOG.i(TAG + "/ViewHolder", "startDownload() download service start! program gtvid is " + program.gtvid);
            }
		}


        /**
         * startService on a service that is already running delivers another start command instead
         * of creating a second instance.
         */
        public void startLocalStreamingService(){
            LOG.i(TAG + "/ViewHolder", "startLocalStreamingService()");
            Intent intent = new Intent (mContext, LocalStreamingService.class);
            mContext.startService(intent);
        }

		/**
		 * program gtv terminal action
		 * @param action "favorite" or "unfavorite"
		 * @param currentProgram target program
		 */
		private void programActionFavoriteGtvTerminal(final String action, final Program currentProgram) {
			LOG.i(TAG + "/ViewHolder", "programAction()");

			// Both "favorite" and "unfavorite" go through programActionUnfavorite, with the action
			// string deciding which one.
			ApiManager.getIxvitroApi().programActionUnfavorite(
					action,
					currentProgram.starttime,
					currentProgram.endtime,
					currentProgram.tsid10,
					currentProgram.tsid16,
					currentProgram.service_type,
					new ApiEventHandler() {
				@Override
				public void onSuccess(ApiResult result) {
					CheckResult checkResult;
					checkResult = (CheckResult) result.data.get("check");
					// Only the first entry of checkResult.data is read; result 1 means success.
					if(checkResult.data[0].result == 1){

						if(action.equals("favorite")) {
							Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(mContext, R.string.disprotect_success, Toast.LENGTH_SHORT).show();

							// remove program from list
                            programs.remove(currentProgram);
                            notifyDataSetChanged();
						}
						// The broadcast lets other screens react to the change.
						publishProtectSuccess();
					}else {
						Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int errorCode, String message) {
					Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
				}

			});
		}

		/**
		 * program server action
		 * @param regKey registration key
		 * @param currentProgram target program
		 */
		private void programActionFavoriteServer (String regKey, final Program currentProgram){

			// Call to start
			ApiManager.getIxvitroApi().programActionFavorite(regKey, currentProgram.gtvid,	new ApiEventHandler() {
				@Override
				public void onSuccess(ApiResult result) {
					//cast to FavoriteServerResult from ApiResult
					LOG.i(TAG, "programActionFavoriteServer() ApiEventHandler() onSuccess() result.status:" + result.getDataString("status"));
					FavoriteServerResult favoriteServerResult;
					favoriteServerResult = (FavoriteServerResult) result.data.get("favoriteServerResult");
					// status is compared as the string "1", not a number.
					if(favoriteServerResult.status.equals("1")){
						Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();

						//mark program as favorite after calling api
						currentProgram.favorite = 1;
						publishProtectSuccess();
					}else {
						Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(int errorCode, String message) {
					Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
				}

			});
		}

		/**
		 * LocalBroadcastManager delivers this extras-free intent only to receivers inside this
		 * app's process.
		 */
		private void publishProtectSuccess(){
			LOG.i(TAG + "/ViewHolder", "publishProtectSuccess()");
			Intent thisIntent = new Intent("Protect_success");
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(thisIntent);
		}
	}
}
