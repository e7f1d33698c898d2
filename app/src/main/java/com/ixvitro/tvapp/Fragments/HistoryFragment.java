/*
 * Shows a broadcast-history browser: a horizontal row of broadcasters, a horizontal row of
 * recording dates and a vertical list of programs. Becoming visible fetches broadcaster names,
 * recorded dates and the programs on air now, and each reply fills its list and sets one of three
 * flags that together decide whether the loading bar shows. Picking a broadcaster or date sets the
 * selected tsids and date range, then reloads either on-air programs or a paged search. Load-more
 * repeats the search for the next page. Program actions can start a download after storage
 * permission is granted.
 */
package com.ixvitro.tvapp.Fragments;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Activities.MainActivity;
import com.ixvitro.tvapp.Activities.SplashActivity;
import com.ixvitro.tvapp.Activities.TerminalChannelActivity;
import com.ixvitro.tvapp.Adapters.NextProgramRecAdapter;
import com.ixvitro.tvapp.Adapters.SimpleRecyclerAdapter;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Comparators.DateAscending;
import com.ixvitro.tvapp.Comparators.DateDescending;
import com.ixvitro.tvapp.Comparators.LikeOrder;
import com.ixvitro.tvapp.Comparators.RateOrder;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.DateItem;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.BCNameResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.Data.Results.RecordDateResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.utils.LOG;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshNestedScrollView;

import java.util.ArrayList;
import java.util.Collections;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/**
 * Implements the permission callback so a storage-permission reply can continue a download
 * requested for currentActionProgram.
 */
public class HistoryFragment extends PageFragment implements ActivityCompat.OnRequestPermissionsResultCallback {

	private Button btn_load_more;
	private View loadingProgress;
	private BCNameResult bcNameResult;
	private RecordDateResult recordDateResult;
	private SearchResult programResult;
	private TextView notificationView;
	private RecyclerView mAgencyRecView, mDateRecView, mProgramRecView;
	private RecyclerView.LayoutManager mAgencyLayoutMgr, mDateLayoutMgr, mProgramLayoutMgr;
	private SimpleRecyclerAdapter mAgencyAdapter, mDateAdapter;
	private NextProgramRecAdapter mProgramAdapter;
	/**
	 * Both null means "now on air" mode; otherwise they hold the chosen record date's start and
	 * end unix times as strings and are passed to every search, including load-more.
	 */
	private String selected_startDate, selected_endDate;
	private ArrayList<String> bcnames, recordDates;
	private ArrayList<Program> programs;
	private NotificationResult notifications;
	/**
	 * Page requested by the next search; reset to 1 on every new selection and incremented after
	 * each successful program update.
	 */
	private int current_page_number;
	/**
	 * Each is cleared before its request and set on success; the loading bar hides only when all
	 * three are true.
	 */
	private boolean bcname_flag, recorddate_flag, program_flag;
	private ImageButton sort_setting_btn;
	private PullToRefreshNestedScrollView mScrollView;
	/**
	 * selected_tsids starts as ApiConstant.TSIDS, meaning all broadcasters, and becomes one
	 * broadcaster's tsid10 when a specific agency is picked.
	 */
	private String TAG = getClass().getSimpleName(), selected_tsids;
	/**
	 * Starts as live and is rewritten on every date click, then pushed into the program adapter so
	 * items play with the matching stream type.
	 */
	private int streamingType = GiraffePlayer.STREAMING_TYPE_LIVE;
	private Program currentActionProgram;

	/**
	 * Attaches an empty argument bundle; the fragment reads no arguments.
	 */
	public static HistoryFragment newInstance() {
		Bundle args = new Bundle();
		HistoryFragment fragment = new HistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page_history, container, false);

		mScrollView = (PullToRefreshNestedScrollView) rootView.findViewById(R.id.scrollview_history);
		mAgencyRecView = (RecyclerView) rootView.findViewById(R.id.rec_his_bcname);
		mAgencyRecView.setHasFixedSize(true);
		mAgencyLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		mAgencyRecView.setLayoutManager(mAgencyLayoutMgr);
		bcnames = new ArrayList<>();
		mAgencyAdapter = new SimpleRecyclerAdapter(bcnames, getContext(), SimpleRecyclerAdapter.AdapterType.agency);
		mAgencyRecView.setAdapter(mAgencyAdapter);

		mDateRecView = (RecyclerView) rootView.findViewById(R.id.rec_his_date);
		mDateRecView.setHasFixedSize(true);
		mDateLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		mDateRecView.setLayoutManager(mDateLayoutMgr);
		recordDates = new ArrayList<>();
		mDateAdapter = new SimpleRecyclerAdapter(recordDates, getContext(), SimpleRecyclerAdapter.AdapterType.date);
		mDateRecView.setAdapter(mDateAdapter);

		mProgramRecView = (RecyclerView) rootView.findViewById(R.id.rec_his_programs);
		mProgramRecView.setHasFixedSize(true);
		mProgramLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		mProgramRecView.setLayoutManager(mProgramLayoutMgr);
		programs = new ArrayList<>();
		mProgramAdapter = new NextProgramRecAdapter(programs, false, this, streamingType);
		mProgramRecView.setAdapter(mProgramAdapter);
		current_page_number = 1;
		btn_load_more = (Button) rootView.findViewById(R.id.btn_his_load_more);
		notificationView = (TextView) rootView.findViewById(R.id.txt_notification);

		// Opens only the first notification's link, and only when notifications exist and hold at
		// least one entry.
		notificationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (notifications != null && notifications.infolist.length > 0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifications.infolist[0].linkUrl));
					startActivity(intent);
				}
			}
		});

		View.OnClickListener btnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_his_load_more:
					LOG.i(TAG, "onClickListener onCLick() load_more btn pressed");
					// Load-more reuses the current selection; current_page_number was already
					// advanced by the previous update, so this fetches the next page.
					searchProgramAction(selected_tsids, selected_startDate, selected_endDate);
					break;
				case R.id.btn_his_sort_setting:
					showSortSettingMenu(v);
					break;
				}
			}
		};

		selected_startDate = null;
		selected_endDate = null;
		selected_tsids = ApiConstant.TSIDS;

		// Position 0 is the "all broadcasters" entry added by updateBCNames, so position k maps to
		// bclist[k - 1]; e.g. position 2 selects bclist[1].tsid10.
		mAgencyAdapter.setClickEventListener(new IMethodCaller() {
			@Override
			public void onItemClicked(int position) {
				current_page_number = 1;
				clearPrograms();
				if (position == 0) {
					selected_tsids = ApiConstant.TSIDS;
				} else {
					selected_tsids = bcNameResult.bclist[position - 1].tsid10;
				}

				// Keeps the current date mode: with no date chosen, the new broadcaster's on-air
				// programs load; otherwise the chosen date range is searched from page 1.
				if (selected_startDate == null) {
					getNowOnAirPrograms(selected_tsids);
				} else {
					searchProgramAction(selected_tsids, selected_startDate, selected_endDate);
				}
			}
		});

		mDateAdapter.setClickEventListener(new IMethodCaller() {
			@Override
			public void onItemClicked(int position) {
				LOG.i(TAG, "onItemClicked() index:" + position);
				// Position 0 is "broadcasting" (live), position 1 is the newest recorded date
				// (event stream) and every older date plays as VOD.
				if (position == 0) {
					streamingType = GiraffePlayer.STREAMING_TYPE_LIVE;
				} else if (position == 1) {
					streamingType = GiraffePlayer.STREAMING_TYPE_EVENT;
				} else if (position > 1) {
					streamingType = GiraffePlayer.STREAMING_TYPE_VOD;
				}
				mProgramAdapter.setStreamingType(streamingType);
				LOG.i(TAG, "onItemClicked() streamingType:" + streamingType);

				current_page_number = 1;
				clearPrograms();
				// The on-air request is sent before the dates are nulled; this is harmless because
				// getNowOnAirPrograms does not read them.
				if (position == 0) {
					getNowOnAirPrograms(selected_tsids);
					selected_startDate = null;
					selected_endDate = null;
				} else {
					// updateRecordDate lists data newest-last in reverse, so position p maps to
					// data[length - p]; with 3 dates, position 1 gives data[2] and position 3
					// gives data[0].
					int data_index = recordDateResult.data.length - position;
					selected_startDate = String.valueOf(recordDateResult.data[data_index].start_unixtime);
					selected_endDate = String.valueOf(recordDateResult.data[data_index].end_unixtime);
					searchProgramAction(selected_tsids, selected_startDate, selected_endDate);
				}
			}
		});

		// Pull-to-refresh simulates a tap on position 0 of both rows, which resets the selection
		// to all broadcasters and on-air programs.
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<NestedScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<NestedScrollView> refreshView, int direction) {

				boolean performedRefresh = false;
				// A holder is null when that row is not laid out or has no item 0, which is why
				// each click is guarded.
				SimpleRecyclerAdapter.ViewHolder agencyHolder = (SimpleRecyclerAdapter.ViewHolder) mAgencyRecView.findViewHolderForAdapterPosition(0);
				SimpleRecyclerAdapter.ViewHolder dateHolder = (SimpleRecyclerAdapter.ViewHolder) mDateRecView.findViewHolderForAdapterPosition(0);

				if (agencyHolder != null) {
					agencyHolder.onClick(agencyHolder.itemView);
					performedRefresh = true;
				}
				if (dateHolder != null) {
					dateHolder.onClick(dateHolder.itemView);
					performedRefresh = true;
				}

				if (!performedRefresh) {
					// if none of the adapter was able to refresh, get now onair programs for TSIDS
					getNowOnAirPrograms(ApiConstant.TSIDS);
				}
				// Runs an empty background task whose only effect is to stop the refresh animation
				// once it posts back.
				new GetDataTask().execute();
			}
		});

		loadingProgress = rootView.findViewById(R.id.lay_loading_bar_history);
		loadingProgress.setVisibility(View.GONE);

		sort_setting_btn = (ImageButton) rootView.findViewById(R.id.btn_his_sort_setting);
		sort_setting_btn.setOnClickListener(btnClickListener);
		btn_load_more.setOnClickListener(btnClickListener);
		btn_load_more.setVisibility(View.GONE);
		setNotificationView(rootView, 0);

		return rootView;
	}

	/**
	 * Empties the shared program list in place so the adapter, which was built on the same list,
	 * sees the change, and hides load-more until a search returns results.
	 */
	private void clearPrograms() {
		programs.clear();
		mProgramAdapter.notifyDataSetChanged();
		btn_load_more.setVisibility(View.GONE);
	}

	/**
	 * doInBackground does no work and returns an empty array; onPostExecute runs on the main
	 * thread, where finishing the pull-to-refresh state is allowed.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			return new String[0];
		}

		@Override
		protected void onPostExecute(String[] result) {
			mScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Every time the page becomes visible all three lists are fetched again and the
		// broadcaster filter resets to all tsids for the on-air request.
		if (isVisibleToUser) {
			getBCNames();
			getRecordDate();
			getNowOnAirPrograms(ApiConstant.TSIDS);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Constant.PERMISSIONS_REQUEST_READ_WRITE_STORAGE) {
			// Downloads only if the first permission is granted and, when a second result exists,
			// that one too; otherwise the pending program is dropped.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				startDownload();
			} else {
				Toast.makeText(getActivity(), "Permission is denied.", Toast.LENGTH_SHORT).show();
				currentActionProgram = null;
			}
		}
	}

	@Override
	public void setCurrentActionProgram(Program program) {
		currentActionProgram = program;
	}

	/**
	 * Needs currentActionProgram set first through setCurrentActionProgram, and does nothing if it
	 * is null.
	 */
	public void startDownload() {
		if (currentActionProgram == null) {
			return;
		}

		// Programs already present in the downloads list are refused with a toast, so the same
		// program is not queued twice.
		if (DownloadsFragment.checkExistInDownloads(getContext(), currentActionProgram)) {
			Toast.makeText(getContext(), getResources().getString(R.string.activity_program_already_downloaded), Toast.LENGTH_SHORT).show();
			return;
		}

		Toast.makeText(getContext(), "「" + currentActionProgram.title + "」" + getContext().getString(R.string.download_video_started), Toast.LENGTH_LONG).show();
		// The program is recorded in the local database before the service starts, so it is
		// already stored when DownloadIntentService receives it.
		DBHelper dbHelper = new DBHelper(getContext());
		dbHelper.addProgram(currentActionProgram);

		// create intent to start DownloadIntentService
		Intent intent = new Intent(getContext(), DownloadIntentService.class);
		// The service reads the program from the "program_info" extra; Program must therefore be
		// serializable or parcelable as putExtra requires.
		intent.putExtra("program_info", currentActionProgram);
		getContext().startService(intent);
		LOG.i(TAG, "startDownload() gtvid:" + currentActionProgram.gtvid);
	}

	private void showSortSettingMenu(View v) {
		PopupMenu popup = new PopupMenu(getContext(), v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.sort_setting, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu entries map to sortByOrder codes 0 to 3; returning false leaves the click
				// marked as not consumed.
				switch (item.getItemId()) {
				case R.id.sort_date_ascending:
					LOG.i(TAG, "Sort by dateA");
					sortByOrder(0);
					break;
				case R.id.sort_date_descending:
					LOG.i(TAG, "Sort by dateD");
					sortByOrder(1);
					break;
				case R.id.sort_like:
					sortByOrder(2);
					break;
				case R.id.sort_rate:
					sortByOrder(3);
					break;
				}
				return false;
			}
		});
		popup.show();
	}

	/**
	 * Rebuilds the row from scratch with the "all broadcasters" label at index 0, which the agency
	 * click handler's position - 1 offset depends on.
	 */
	private void updateBCNames() {
		bcnames.clear();
		bcnames.add(getString(R.string.all_bc));
		for (int i = 0; i < bcNameResult.bclist.length; i++) {
			bcnames.add(bcNameResult.bclist[i].bcname);
		}
		mAgencyAdapter.notifyDataSetChanged();
		setLoadingProgress();
	}

	/**
	 * Index 0 is the live "broadcasting" entry; dates follow from the last data element to the
	 * first, each shown as month/day(weekday).
	 */
	private void updateRecordDate() {
		recordDates.clear();
		recordDates.add(getString(R.string.broadcasting));
		String[] day_array = getResources().getStringArray(R.array.week_day);
		for (int i = recordDateResult.data.length; i > 0; i--) {
			DateItem dateItem = recordDateResult.data[i - 1];
			// weekDayNumber indexes the week_day string array directly, so it must lie within that
			// array's bounds.
			recordDates.add(dateItem.month + "/" + dateItem.day + "(" + day_array[dateItem.weekDayNumber] + ")");
		}
		mDateAdapter.notifyDataSetChanged();
		setLoadingProgress();
	}

	/**
	 * On-air results and page 1 replace the list; later search pages are appended, and the whole
	 * list is then re-sorted by ascending date.
	 */
	private void updatePrograms(boolean onAir) {
		LOG.i(TAG, "updatePrograms()");
		if (current_page_number == 1 || onAir) {
			programs.clear();
		}
		for (int i = 0; i < programResult.programs.length; i++) {
			programs.add(programResult.programs[i]);
		}
		sortByOrder(0);
		mProgramAdapter.notifyDataSetChanged();
		// Increments even for on-air results, but every later selection resets the page to 1
		// before searching.
		current_page_number++;
		setLoadingProgress();
	}

	/**
	 * Codes: 0 date ascending, 1 date descending, 2 likes, 3 rating; any other value leaves the
	 * order unchanged but still refreshes the adapter.
	 */
	private void sortByOrder(int order) {
		switch (order) {
			case 0: {
				Collections.sort(programs, new DateAscending());
				break;
			}
			case 1: {
				Collections.sort(programs, new DateDescending());
				break;
			}
			case 2: {
				Collections.sort(programs, new LikeOrder());
				break;
			}
			case 3: {
				Collections.sort(programs, new RateOrder());
				break;
			}
		}
		mProgramAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns early before onCreateView has found the loading view, since requests can be started
	 * from setUserVisibleHint.
	 */
	private void setLoadingProgress() {
		if (loadingProgress == null) {
			return;
		}
		if (bcname_flag && recorddate_flag && program_flag) {
			loadingProgress.setVisibility(View.GONE);
		} else {
			// Only switches from GONE to VISIBLE, so an INVISIBLE bar set by
			// showTsidsNullFailureDialog stays hidden until all flags are true and it becomes
			// GONE.
			if (loadingProgress.getVisibility() == View.GONE) {
				loadingProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	private void getBCNames() {
		LOG.i(TAG, "Trying to get BC Names");
		bcname_flag = false;
		setLoadingProgress();
		ApiManager.getIxvitroApi().getBCNames(new ApiEventHandler() {
			@Override
			public void onSuccess(ApiResult apiResult) {
				// The broadcaster list arrives under the "bcname" key of the result map and is
				// cast to BCNameResult.
				bcNameResult = (BCNameResult) apiResult.data.get("bcname");
				bcname_flag = true;
				updateBCNames();
				LOG.i("History", "bcname got!");
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				LOG.i("History", "bcname got failure");
				bcname_flag = false;
				Log.i("HistoryFragment","ApiConstant.TSIDS:"+ApiConstant.TSIDS);
				// An empty TSIDS means no channels are configured, so the user is sent to channel
				// setup instead of the generic connection-failure dialog.
				if(ApiConstant.TSIDS.equals("")){
					Log.i("HistoryFragment","SHOWING CUSTOMIZE FAILURE DIALOG");
					showTsidsNullFailureDialog();
				}else{
					showFailureDialog();
				}
			}
		});
	}

	private void getRecordDate() {
		LOG.i(TAG, "Trying to get Recorded Dates");
		recorddate_flag = false;
		setLoadingProgress();
		ApiManager.getIxvitroApi().getRecordDate(new ApiEventHandler() {
			@Override
			public void onSuccess(ApiResult apiResult) {
				recordDateResult = (RecordDateResult) apiResult.data.get("record_date");
				LOG.i("History", "Record date got!");
				recorddate_flag = true;
				// The start time of data[0] is published globally as REC_START_TIME, but only when
				// at least one date came back.
				if (recordDateResult.data.length > 0) {
					ApiConstant.REC_START_TIME = String.valueOf(recordDateResult.data[0].start_unixtime);
				}
				updateRecordDate();
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				LOG.i("History", "record date got failure!");
				recorddate_flag = false;
				showFailureDialog();
			}
		});
	}

	/**
	 * If the stored session is the "-1" marker a new session is requested; otherwise the server
	 * checks it, and an unavailable session is renewed before names and dates load.
	 */
	private void checkGtvSession() {
		if (ApiConstant.GTV_SESSION == "-1") {
			getGtvSession();
		} else {
			ApiManager.getIxvitroApi().checkGtvSession(ApiConstant.GID, ApiConstant.GTV_SESSION, new ApiEventHandler() {
				@Override
				public void onSuccess(ApiResult apiResult) {
					GtvSessionResult sessionResult = (GtvSessionResult) apiResult.data.get("gtvsession");
					if (!sessionResult.session_available) {
						getGtvSession();
					} else {
						getBCNames();
						getRecordDate();
					}
				}

				@Override
				public void onFailure(int statusCode, String errorMsg) {
					showFailureDialog();
				}
			});
		}
	}

	/**
	 * On success the new session is saved under the sf_key_gtvsession key in the "PreferInfo"
	 * preferences and in ApiConstant, then names and dates are fetched with it.
	 */
	private void getGtvSession() {
		LOG.i("History", "Trying to get gtv session! gid= " + ApiConstant.GID);
		ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {
			@Override
			public void onSuccess(ApiResult apiResult) {
				GtvSessionResult sessionResult = (GtvSessionResult) apiResult.data.get("gtvsession");
				LOG.i("History", "getting Gtvsession success : " + sessionResult.gtvsession);
				SharedPreferences.Editor editor = getActivity().getSharedPreferences("PreferInfo", Context.MODE_PRIVATE).edit();
				editor.putString(getString(R.string.sf_key_gtvsession), sessionResult.gtvsession);
				// commit writes synchronously, so the stored session is on disk before the
				// following requests start.
				editor.commit();
				ApiConstant.GTV_SESSION = sessionResult.gtvsession;
				getBCNames();
				getRecordDate();
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				LOG.i("History", "getting Gtvsession failure");
			}
		});
	}

	private void getNowOnAirPrograms(String tsids) {
		LOG.i(TAG, "getNowOnAirPrograms()");
		program_flag = false;
		setLoadingProgress();
		// Passes updatePrograms(true), so on-air results always replace the list and load-more
		// stays hidden since this request is not paged.
		ApiManager.getIxvitroApi().getNowOnAirPrograms("json", "2", tsids, new ApiEventHandler() {
			@Override
			public void onSuccess(ApiResult apiResult) {
				programResult = (SearchResult) apiResult.data.get("search");
				program_flag = true;
				updatePrograms(true);
				btn_load_more.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				program_flag = false;
				showFailureDialog();
			}
		});
	}

	private void searchProgramAction(String tsids, String startUnixTime, String endUnixTime) {
		LOG.i(TAG, "searchProgramAction()");
		program_flag = false;
		setLoadingProgress();
		// Requests page current_page_number with 10 programs per page from the "epg" source,
		// limited to the given tsids and time range; -1 and null leave the other filters unset.
		ApiManager.getIxvitroApi().search("json", tsids, null, -1, -1, startUnixTime, endUnixTime, -1, -1, null, current_page_number, 10, "epg", new ApiEventHandler() {
			@Override
			public void onSuccess(ApiResult apiResult) {
				programResult = (SearchResult) apiResult.data.get("search");
				program_flag = true;
				updatePrograms(false);

				// Load-more shows whenever a page returned any programs, so the last page is found
				// only when a further request returns none.
				if (programResult.programs.length > 0) {
					btn_load_more.setVisibility(View.VISIBLE);
				} else {
					btn_load_more.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(int statusCode, String errorMsg) {
				showFailureDialog();
			}
		});
	}

	/**
	 * Connection-failure dialog offering reconnect, offline mode, or a help link, all handled by
	 * one listener that switches on the clicked view id.
	 */
	private void showFailureDialog() {
		final AlertDialog.Builder logfail_dialog = new AlertDialog.Builder(getActivity());
		View logfail_view = getActivity().getLayoutInflater().inflate(R.layout.layout_connect_failure, null);

		final Button btn_reconnect = (Button) logfail_view.findViewById(R.id.btn_reconnect);
		final Button btn_offline = (Button) logfail_view.findViewById(R.id.btn_offline);
		final TextView txt_err_msg = (TextView) logfail_view.findViewById(R.id.txt_login_error);
		final TextView txt_help = (TextView) logfail_view.findViewById(R.id.txt_login_fail_help);

		txt_err_msg.setText("(" + getString(R.string.msg_session_error) + ")");
		Log.i(getClass().getSimpleName(), "--== MSG_SESSION_FAILURE 03 ==--");

		logfail_dialog.setTitle(R.string.error_configuration);
		logfail_dialog.setView(logfail_view);
		final AlertDialog dialog = logfail_dialog.create();

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_reconnect:

					// Reconnect stops P2PTunnelService and relaunches SplashActivity with a slide
					// animation.
					Intent serviceIntent = new Intent(getContext(), P2PTunnelService.class);
					getActivity().stopService(serviceIntent);

					Intent startIntent = new Intent(getContext(), SplashActivity.class);
					Bundle bundle = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
					startActivity(startIntent, bundle);
					dialog.dismiss();
					break;
				case R.id.btn_offline:
					// Offline mode is a global setting; the current activity finishes and
					// MainActivity starts fresh under the offline connection type.
					ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
					getActivity().finish();
					Intent startMainIntent = new Intent(getContext(), MainActivity.class);
					startActivity(startMainIntent);
					break;
				case R.id.txt_login_fail_help:
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
					startActivity(browserIntent);
				}
			}
		};
		btn_reconnect.setOnClickListener(listener);
		btn_offline.setOnClickListener(listener);
		txt_help.setOnClickListener(listener);
		dialog.show();
	}

	/**
	 * Shown when no tsids are configured; it cannot be dismissed without pressing Ok, which opens
	 * TerminalChannelActivity with a slide transition.
	 */
	private void showTsidsNullFailureDialog(){
		loadingProgress.setVisibility(View.INVISIBLE);
		Bundle transition_bundle = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();

		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(),R.style.LoginDialogStyle)
				.setMessage(getResources().getString(R.string.msg_set_channel))
				.setCancelable(false)
				.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Log.i("HistoryFragment","Ok button clicked");
						Intent startTerminalIntent = TerminalChannelActivity.newInstance(getContext());
						startActivity(startTerminalIntent,transition_bundle);
					}
				});
		dialog.show();
	}


	/**
	 * Callback that the list adapters invoke with the adapter position of the tapped item.
	 */
	public interface IMethodCaller {
		public void onItemClicked(int position);
	}
}
