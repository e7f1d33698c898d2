/*
 * Shows the user's favorite programs as a paged, pull-to-refresh list, with a sort menu, a
 * load-more button and a tappable notification line. Each load goes through getFavoritePrograms,
 * which marks a request as pending, shows the loading bar and calls the search API for the page in
 * current_page_number, 20 items at a time. On success the response lands in searchResult, and
 * updateFavoritePrograms merges it into the programs list the adapter was built with, sorts it,
 * refreshes the view and advances the page. A broadcast, a pull from the top and the first view
 * creation each reset the page to 1 before loading; load-more does not.
 */
package com.ixvitro.tvapp.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.FavoriteProgramRecAdapter;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Comparators.DateAscending;
import com.ixvitro.tvapp.Comparators.DateDescending;
import com.ixvitro.tvapp.Comparators.LikeOrder;
import com.ixvitro.tvapp.Comparators.RateOrder;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshNestedScrollView;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteFragment extends PageFragment {

    public static String TAG = "FavoriteFragment";

    /**
     * Last search response; updateFavoritePrograms reads its programs array, so it must be
     * assigned before that method runs.
     */
    private SearchResult searchResult;
    /**
     * Action for local broadcasts; receiving it reloads the list from page 1.
     */
    public static final String PROTECT_SUCCESS = "Protect_success";
    private PullToRefreshNestedScrollView mScrollView;
    private RecyclerView mProgramRecView;
    private RecyclerView.Adapter mProgramAdapter;
    private RecyclerView.LayoutManager mProgramLayoutMgr;
    private View loadingProgress;
    private BroadcastReceiver protectReceiver;
    /**
     * One-based page sent to the search call: reset to 1 for a fresh load and incremented after
     * each successful merge, so the next load-more asks for the following page.
     */
    private int current_page_number;
    /**
     * The same list object is handed to the adapter in onCreateView; later changes clear, append
     * or sort it and then notify the adapter.
     */
    private ArrayList<Program> programs;
    private ImageButton sort_setting_btn;
    private Button load_more_btn;
    private TextView notificationView;
    private NotificationResult notifications;
    /**
     * False while a search is pending and true once it succeeds or fails; setLoadingProgress reads
     * it to decide whether the bar shows.
     */
    private boolean programs_flag;

    /**
     * ファクトリーメソッド
     */
    public static FavoriteFragment newInstance() {
        LOG.i(TAG, "FavoriteFragment()");
        Bundle args = new Bundle();
        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //指定したアクションを受け取ったら情報を更新する
        protectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Calling equals on the constant means an intent with a null action is simply
                // ignored.
                if (PROTECT_SUCCESS.equals(action))
                {
                    // Resetting to page 1 makes updateFavoritePrograms clear the old list rather
                    // than append to it.
                    current_page_number = 1;
                    LOG.i(TAG, "onCreate() getFavoritePrograms(true) 1");
                    getFavoritePrograms(true);
                }
            }
        };
        LOG.i(TAG, "onCreate() Protect Receiver created");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PROTECT_SUCCESS);
        // Registered against the activity's local broadcast manager; onDestroy unregisters the
        // same receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(protectReceiver, intentFilter);
        LOG.i(TAG, "onCreate() Protect Receiver registered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.i(TAG, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_page_favorite, container, false);

        mScrollView = (PullToRefreshNestedScrollView)view.findViewById(R.id.fav_scroll);
        // Only a pull from the top of the scroll view triggers the refresh listener.
        mScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mProgramRecView = (RecyclerView)view.findViewById(R.id.rec_fav_programs);
        mProgramRecView.setHasFixedSize(true);
        // A staggered grid with one span lays the programs out as a single vertical column.
        mProgramLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mProgramRecView.setLayoutManager(mProgramLayoutMgr);

        programs = new ArrayList<Program>();
        mProgramAdapter = new FavoriteProgramRecAdapter(programs, getContext(), true);
        mProgramRecView.setAdapter(mProgramAdapter);

        notificationView = (TextView)view.findViewById(R.id.txt_notification);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until notifications holds at least one entry; only the first
                // entry's link is opened, in whatever app handles ACTION_VIEW for that URI.
                if(notifications != null && notifications.infolist.length > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifications.infolist[0].linkUrl));
                    startActivity(intent);
                }
            }
        });

        View.OnClickListener optionBtnListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_sort_setting:
                        showSortSettingMenu(view);
                        break;
                    case R.id.btn_fav_load_more:
                        //一覧更新
                        LOG.i(TAG, "onCreate() getFavoritePrograms(false) 2");
                        // No page reset here, so this fetches the page after the last one loaded
                        // and updateFavoritePrograms appends it.
                        getFavoritePrograms(false);
                        break;
                }
            }
        };
        sort_setting_btn = (ImageButton)view.findViewById(R.id.btn_sort_setting);
        sort_setting_btn.setOnClickListener(optionBtnListener);

        load_more_btn = (Button)view.findViewById(R.id.btn_fav_load_more);
        load_more_btn.setOnClickListener(optionBtnListener);
        // Stays hidden until a response returns a full page of 20.
        load_more_btn.setVisibility(View.GONE);

        current_page_number = 1;

        //一覧更新
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<NestedScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<NestedScrollView> refreshView, int scrolledY) {
                current_page_number = 1;
                LOG.i(TAG, "onCreate() getFavoritePrograms(false) 3 scrollValue:" + scrolledY);
                // Only a negative scroll value starts a reload; any other value ends the refresh
                // at once so the pull indicator does not stay up. GetDataTask ends it after a
                // reload, independently of when the API answers.
                if(scrolledY < 0){
                    getFavoritePrograms(false);
                    new GetDataTask().execute();
                }else{
                    mScrollView.onRefreshComplete();
                }
            }
        });
        //ローディングバーを最初に入れ込む
        loadingProgress = view.findViewById(R.id.lay_loading_bar_fav);

        //データ更新
        current_page_number = 1;
        // First load of page 1 when the view is built; the loading bar is already bound, so it can
        // show.
        LOG.i(TAG, "onCreateView() getFavoritePrograms(false) 4");
        getFavoritePrograms(false);
        //定期情報を取得
        this.setNotificationView(view, 1);

        mProgramRecView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) being false means the list is at its bottom; reaching it
                // is only logged.
                if (!recyclerView.canScrollVertically(1)) {
                    LOG.i(TAG, "--==Bottom reached==--");
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The receiver is removed here to balance its registration in onCreate.
        super.onDestroy();

        //受信レシーバを破棄
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(protectReceiver);
        LOG.i(TAG, "Protect Receiver unregistered");
    }

    /**
     * Hides the bar once a response has arrived; otherwise shows it only if it is GONE, leaving an
     * INVISIBLE bar as it is.
     */
    private void setLoadingProgress(){
        LOG.i(TAG, "setLoadingProgress()");
        //ビュー設定前にプログレスバーが渡された時も動作しないようにする
        if(loadingProgress == null) return;

        if(programs_flag){
            loadingProgress.setVisibility(View.GONE);
        }else{
            if(loadingProgress.getVisibility() == View.GONE) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setCurrentActionProgram(Program current_program){
    }

    /**
     * Every item falls through to default and returns false, so choosing an entry changes nothing.
     */
    private void showDateSettingMenu(View v) {
        PopupMenu popup = new PopupMenu(this.getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.date_setting, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Maps each menu id to a sortByOrder code (0 to 3); an unmatched id leaves the order
     * unchanged.
     */
    private void showSortSettingMenu(View v) {
        PopupMenu popup = new PopupMenu(this.getContext(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.sort_setting, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_date_ascending:
                        sortByOrder(0);
                        break;
                    case R.id.sort_date_descending:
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
     * Example: page 1 with 20 results clears the list, adds 20 and sets the page to 2; a load-more
     * returning 12 then appends them for 32 items and sets the page to 3. Each merge re-sorts by
     * ascending date, so an order picked from the menu is replaced after every fetch.
     */
    private void updateFavoritePrograms(){
        LOG.i(TAG, "updateFavoritePrograms()");
        //1ページの時は既存の配列を排除する
        if (current_page_number == 1) {
            programs.clear();
        }

        for (int i = 0; i < searchResult.programs.length; i++) {
            programs.add(searchResult.programs[i]);
        }

        this.sortByOrder(0);

        mProgramAdapter.notifyDataSetChanged();
        current_page_number++;
        //プログレスバーを解除
        setLoadingProgress();
    }

    /**
     * The page size 20 passed below is the same number onSuccess compares against, so the two must
     * change together.
     */
    private void getFavoritePrograms(boolean program_append){
        LOG.i(TAG, "getFavoritePrograms()");
        programs_flag = false;
        //ビュー更新前にプログレスバーが出るようにエントリ時点で入れる
        setLoadingProgress();

        ApiManager.getIxvitroApi().search(
                "json",
                ApiConstant.TSIDS,
                null,
                -1,
                -1,
                ApiConstant.REC_START_TIME,
                null,
                -1,
                -1,
                "std",
                current_page_number,
                20,
                "favorite",
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult res) {
                        // The response map holds the search result under the key "search".
                        searchResult = (SearchResult) res.data.get("search");
                        programs_flag = true;
                        updateFavoritePrograms();

                        // A full page suggests more may follow: 20 results show the button, 7 hide
                        // it. If the total is an exact multiple of 20, the last load-more returns
                        // nothing and then hides the button.
                        if (searchResult.programs.length >= 20){
                            load_more_btn.setVisibility(View.VISIBLE);
                        }else{
                            load_more_btn.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        // The bar is released and the error told, so a pull or load-more can try again.
                        programs_flag = true;
                        setLoadingProgress();
                        Toast.makeText(getContext(), R.string.error_configuration, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    // 0: 日付昇順, 1: 日付降順, 2: いいね順, 3: 評価順
    private void sortByOrder(int order){
        // Any code other than 0 to 3 skips sorting, but the adapter is still notified.
        switch (order){
            case 0:
                Collections.sort(programs, new DateAscending());
                break;
            case 1:
                Collections.sort(programs, new DateDescending());
                break;
            case 2:
                Collections.sort(programs, new LikeOrder());
                break;
            case 3:
                Collections.sort(programs, new RateOrder());
                break;
        }

        mProgramAdapter.notifyDataSetChanged();
    }

    //内部クラスでAsyncTaskを継承
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            LOG.i(TAG + "/GetDataTask", "doInBackground()");

            // Returns an empty result; the task exists so that onPostExecute runs on the main
            // thread after the background step.
            return new String[0];
        }

        @Override
        protected void onPostExecute(String[] result) {

            // Ends the pull-to-refresh state whether or not the search request has answered yet.
            LOG.i(TAG + "/GetDataTask", "onPostExecute()");
            //引っ張って更新完了
            mScrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

}
