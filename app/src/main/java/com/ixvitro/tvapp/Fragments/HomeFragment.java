/*
 * Builds a scrolling home page with three blocks, each a RecyclerView bound to a list the fragment
 * owns: topic programs, new reviews and top reviewers. onCreateView wires the lists, adapters and
 * buttons, then starts one request per block. Each request clears its own flag, and its callback
 * fills the list, shows the block caption and calls setLoadingProgress, so the shared loading bar
 * hides once all three have answered. A pull to refresh clears the blocks and repeats the three
 * requests. The topic load-more button pages through a result already in memory, while the review
 * load-more button asks the server for the next page.
 */
package com.ixvitro.tvapp.Fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.HomeReviewRecyclerAdapter;
import com.ixvitro.tvapp.Adapters.ProgramRecyclerAdapter;
import com.ixvitro.tvapp.Adapters.TopReviewerRecyclerAdapter;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.ProgramItem;
import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.Data.Model.ReviewerInfo;
import com.ixvitro.tvapp.Data.Results.ProgramsResult;
import com.ixvitro.tvapp.Data.Results.ReviewResult;
import com.ixvitro.tvapp.Data.Results.TopReviewersResult;
import com.ixvitro.tvapp.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;

public class HomeFragment extends PageFragment {

    /**
     * The pull-to-refresh container that wraps all three blocks; GetDataTask ends its refreshing
     * state.
     */
    private PullToRefreshScrollView mScrollView;
    private RecyclerView mTopicRecyclerView;
    private RecyclerView.Adapter mTopicAdapter;
    private RecyclerView.LayoutManager mTopicLayoutManager;
    private RecyclerView mOsusumeRecyclerView;
    private RecyclerView.Adapter mOsusumeAdapter;
    private RecyclerView.LayoutManager mOsusumeLayoutManager;
    private RecyclerView mNewReviewRecyclerView;
    private RecyclerView.Adapter mNewReviewAdapter;
    private RecyclerView.LayoutManager mNewReviewLayoutManager;
    private RecyclerView mPopReviewerRecyclerView;
    private RecyclerView.Adapter mPopReviewerAdapter;
    private RecyclerView.LayoutManager mPopReviewerLayoutManager;

    /**
     * The full topic response. The list shows only a prefix of its programs, and AddTopicPrograms
     * copies more from it without a new request.
     */
    private ProgramsResult topicProgramResult;
    /**
     * Backing list of the topic adapter. It is cleared and refilled in place because the adapter
     * keeps this same reference.
     */
    private ArrayList<ProgramItem> currentTopics;

    /**
     * Number of load-more clicks served since the last topic result; together with topicIniSize it
     * gives the next index to copy.
     */
    private int currentTopicAdds = 0;
    /**
     * How many topics a fresh result shows at first; each load-more click then adds up to 10.
     */
    private int topicIniSize = 10;

    private Button loadmoreTopicBtn;
    private Button loadmoreMostProgramsBtn;
    private Button loadmoreNewReviewsBtn;

    /**
     * Server page that the next getNewReviews call asks for. updateNewReviews advances it after
     * each page lands, and a refresh resets it to 1.
     */
    private int reviewPageNumber = 1;
    /**
     * List bound to the new-review adapter. A refresh swaps in a new instance, and the request
     * callback compares references to recognise a response meant for the old list.
     */
    private ArrayList<ReviewInfo> newReviews;
    private ReviewResult newReviewResult;

    private TopReviewersResult topReviewersResult;
    private ArrayList<ReviewerInfo> topReviewers;

    private ProgramsResult mostProgramResult;
    private ArrayList<ProgramItem> mostProgramItems;

    private int currentMostAdds = 0;
    private int mostIniSize = 10;

    /**
     * Each flag is false while its block's request is in flight and true once that request has
     * succeeded or failed; setLoadingProgress reads all three.
     */
    private boolean topic_flag;
    private boolean new_review_flag;
    private boolean top_reviewer_flag;

    private View loadingProgress;
    private FrameLayout topic_caption;
    private FrameLayout review_caption;
    private FrameLayout reviewer_caption;

    // hide the loading bar once all three blocks have been answered
    private void setLoadingProgress() {
        if (loadingProgress == null)
            return;
        // The bar hides only when all three flags are true. A failed request sets its flag too,
        // after telling the error, so the bar does not wait for a block that will not come.
        if (topic_flag && new_review_flag && top_reviewer_flag) {
            loadingProgress.setVisibility(View.GONE);
        } else if (loadingProgress.getVisibility() == View.GONE) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads it.
     */
    public static HomeFragment newInstance() {
        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
     public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mTopicLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            mTopicLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        }
        mTopicRecyclerView.setLayoutManager(mTopicLayoutManager);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_home, container, false);

        mScrollView = (PullToRefreshScrollView)v.findViewById(R.id.scrollview_home);
        // BOTH lets the refresh listener fire from a pull at either end of the scroll view.
        mScrollView.setMode(PullToRefreshBase.Mode.BOTH);

        // Set a listener to be invoked when the list should be refreshed.
        mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView, int scrolledY) {
                // Topics are cleared in place so the existing adapter shows an empty block until
                // the new result arrives.
                currentTopics.clear();
                mTopicAdapter.notifyDataSetChanged();
                // Captions stay hidden until each block's request succeeds, and the success
                // callback shows them again.
                topic_caption.setVisibility(View.GONE);
                review_caption.setVisibility(View.GONE);
                reviewer_caption.setVisibility(View.GONE);
                getTopicPrograms();
                if (mTopicAdapter != null)
                    mTopicAdapter.notifyDataSetChanged();

                // New reviews are appended page by page, so a refresh restarts at page 1 with a
                // fresh list. The request callback reads the newReviews field when the response
                // arrives, so it fills the list bound to the adapter created just below; a page
                // still pending from the old list is dropped.
                reviewPageNumber = 1;
                newReviews = new ArrayList<ReviewInfo>();
                getNewReviews();
                mNewReviewAdapter = new HomeReviewRecyclerAdapter(newReviews, getContext());
                mNewReviewRecyclerView.setAdapter(mNewReviewAdapter);

                // Reviewers are cleared in place because updateTopReviewers replaces the whole
                // list anyway and no paging state depends on it.
                topReviewers.clear();
                mPopReviewerAdapter.notifyDataSetChanged();
                getTopReviewers();

                // Both load-more buttons stay hidden until fresh data decides them:
                // updateTopicData sets the topic button, and a successful review page shows the
                // review button.
                loadmoreTopicBtn.setVisibility(View.GONE);
                loadmoreNewReviewsBtn.setVisibility(View.GONE);

                // Runs alongside the three requests and does not wait for them, so the pull
                // indicator can close before any block is filled.
                new GetDataTask().execute();
            }
        });

        // トピックブロック

        mTopicRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView_topic);
        mTopicRecyclerView.setHasFixedSize(true);

        // use a staggered grid layout manager
        if (isTablet(this.getContext())) {
            // Large and extra-large screens get 4 topic columns, all others 2.
            mTopicLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        } else {
            mTopicLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        mTopicRecyclerView.setLayoutManager(mTopicLayoutManager);
        currentTopics = new ArrayList<>();

        // specify an adapter
        mTopicAdapter = new ProgramRecyclerAdapter(currentTopics, this.getContext());
        mTopicRecyclerView.setAdapter(mTopicAdapter);

        // 新着レビューブロック
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mNewReviewRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView_newreview);
        mNewReviewRecyclerView.setHasFixedSize(true);

        // use a grid layout manager
        mNewReviewLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mNewReviewRecyclerView.setLayoutManager(mNewReviewLayoutManager);
        // Starts with an empty list for the first review page; onRefresh later replaces this
        // instance with a new one.
        newReviews = new ArrayList<ReviewInfo>();

        // specify an adapter
        mNewReviewAdapter = new HomeReviewRecyclerAdapter(newReviews, this.getContext());
        mNewReviewRecyclerView.setAdapter(mNewReviewAdapter);

        // 人気レビュアーブロック
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mPopReviewerRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView_popreviewer);
        mPopReviewerRecyclerView.setHasFixedSize(true);
        // Starts with an empty list that updateTopReviewers refills in place.
        topReviewers = new ArrayList<ReviewerInfo>();
        // use a staggered grid layout manager
        mPopReviewerLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mPopReviewerRecyclerView.setLayoutManager(mPopReviewerLayoutManager);

        // specify an adapter
        mPopReviewerAdapter = new TopReviewerRecyclerAdapter(topReviewers, this.getContext());
        mPopReviewerRecyclerView.setAdapter(mPopReviewerAdapter);

        // A single listener serves all of the load-more buttons and chooses the action by view id.
        final View.OnClickListener btnListener = new View.OnClickListener() {
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.btn_loadmore_topic:
                        // Topic load-more needs no request, because it pages through the result
                        // already held in topicProgramResult.
                        AddTopicPrograms();
                        break;
                    case R.id.btn_loadmore_newreview:
                        // Review load-more asks for the page in reviewPageNumber, which the last
                        // successful page has already advanced.
                        getNewReviews();
                        break;
                }
            }
        };

        loadmoreTopicBtn = (Button)v.findViewById(R.id.btn_loadmore_topic);
        loadmoreTopicBtn.setOnClickListener(btnListener);
        loadmoreNewReviewsBtn = (Button)v.findViewById(R.id.btn_loadmore_newreview);
        loadmoreNewReviewsBtn.setOnClickListener(btnListener);
        loadmoreMostProgramsBtn = (Button)v.findViewById(R.id.btn_loadmore_mostview);
        loadmoreMostProgramsBtn.setOnClickListener(btnListener);

        loadingProgress = v.findViewById(R.id.lay_loading_bar_home);
        topic_caption = (FrameLayout)v.findViewById(R.id.lay_topic_caption);
        review_caption = (FrameLayout)v.findViewById(R.id.lay_review_caption);
        reviewer_caption = (FrameLayout)v.findViewById(R.id.lay_reviewer_caption);

        // Captions are hidden before the first requests so that each one appears only when its own
        // block succeeds.
        topic_caption.setVisibility(View.GONE);
        review_caption.setVisibility(View.GONE);
        reviewer_caption.setVisibility(View.GONE);
        // Each of the three requests first clears its flag and calls setLoadingProgress, so the
        // bar is visible from here until all three have answered.
        getTopicPrograms();
        // Reset to 1 because a recreated view starts with a new empty review list.
        reviewPageNumber = 1;
        getNewReviews();
        getTopReviewers();
        // Shows notification entry 0 if a result was stored earlier through setNotificationInfo;
        // otherwise the view is hidden.
        setNotificationView(v, 0);

        return v;

    }

    @Override
    public void setCurrentActionProgram(Program program) {

    }

    /**
     * The background step returns an empty array at once, so the task's only effect is calling
     * onRefreshComplete on the UI thread from onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... params) {
            return new String[0];
        }
        @Override
        protected void onPostExecute(String[] result) {
            // Call onRefreshComplete when the list has been refreshed.
            mScrollView.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    /**
     * Returns true for large or extra-large screen layouts.
     */
    public boolean isTablet(Context context) {
        // タブレットの場合の処理
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Replaces the reviewer list in place with the latest result, notifies the adapter and
     * rechecks the loading bar. An empty reviewers array leaves the block empty with its caption
     * shown.
     */
    private void updateTopReviewers() {
        // clear original data first
        topReviewers.clear();
        // add new data
        for(int i=0; i<topReviewersResult.reviewers.length; i++) {
            topReviewers.add(topReviewersResult.reviewers[i]);
        }
        mPopReviewerAdapter.notifyDataSetChanged();

        setLoadingProgress();
    }

    /**
     * Appends the page instead of replacing the list, so repeated load-more clicks build one
     * growing list. reviewPageNumber advances only here, so a failed request asks for the same
     * page on the next try.
     */
    private void updateNewReviews() {
        for(int i=0; i<newReviewResult.reviews.length; i++) {
            newReviews.add(newReviewResult.reviews[i]);
        }

        mNewReviewAdapter.notifyDataSetChanged();
        reviewPageNumber++;

        setLoadingProgress();
    }

    /**
     * Replaces the topic list with the first topicIniSize programs in the last result; load-more
     * adds the rest.
     */
    private void updateTopicData() {
        // Resetting currentTopicAdds makes load-more restart at index topicIniSize for the new
        // result.
        currentTopics.clear();
        currentTopicAdds = 0;
        for(int i=0; i<topicProgramResult.programs.length && i<topicIniSize; i++) {
            currentTopics.add(topicProgramResult.programs[i]);
        }
        // For example, 25 programs with topicIniSize 10 show 10 topics and the button; 10 or fewer
        // programs hide it.
        loadmoreTopicBtn.setVisibility(topicProgramResult.programs.length > topicIniSize ? View.VISIBLE : View.GONE);
        mTopicAdapter.notifyDataSetChanged();

        setLoadingProgress();
    }


    private void AddTopicPrograms() {

        // Start index of this batch: the first click gives 10 + 0*10 = 10 and the second gives 20.
        // With 25 programs the second click copies 20..24, then at i = 5 the index 25 exceeds 24,
        // so the button is hidden. With exactly 20 programs the first click copies 10..19 and the
        // button stays until a later click finds nothing.
        int iniCount = topicIniSize + currentTopicAdds*10;

        for(int i=0; i<10; i++) {
            if(iniCount+i > topicProgramResult.programs.length-1) {
                // end condition
                loadmoreTopicBtn.setVisibility(View.GONE);
                break;
            }
            currentTopics.add(topicProgramResult.programs[iniCount+i]);
        }

        mTopicAdapter.notifyDataSetChanged();
        // Incremented after the batch so the next click starts 10 entries further on.
        currentTopicAdds++;
    }

    private void getTopicPrograms() {
        // Clearing the flag before setLoadingProgress keeps the bar visible until this block
        // answers.
        topic_flag = false;
        setLoadingProgress();
        ApiManager.getIxvitroApi(). getTopicPrograms("json",
                "2", ApiConstant.AREA_CODE, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        topicProgramResult = (ProgramsResult)apiResult.data.get("programs");
                        // The flag is set before updateTopicData because that method ends in
                        // setLoadingProgress, which must see it as true.
                        topic_flag = true;

                        topic_caption.setVisibility(View.VISIBLE);
                        // topic program view insertion
                        updateTopicData();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        // The caption stays hidden; a pull tries again.
                        topic_flag = true;
                        setLoadingProgress();
                        Toast.makeText(getContext(), R.string.error_configuration, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getNewReviews() {
        new_review_flag = false;
        setLoadingProgress();
        // Captures the list that is current when the request is made; the callback compares this
        // reference, not its contents, to detect a refresh.
        final ArrayList<ReviewInfo> requestedReviews = newReviews;
        ApiManager.getIxvitroApi(). getReviews("json",
                null, reviewPageNumber, 10, "time_a", new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        // A page asked for before a refresh belongs to the list the refresh replaced.
                        if (requestedReviews != newReviews)
                            return;
                        newReviewResult = (ReviewResult)apiResult.data.get("review");

                        // new review view insertion
                        new_review_flag = true;

                        review_caption.setVisibility(View.VISIBLE);
                        // The review load-more button is shown after every successful page,
                        // including an empty one.
                        loadmoreNewReviewsBtn.setVisibility(View.VISIBLE);
                        updateNewReviews();
                    }

                    // The list is left unchanged; load-more or a pull tries again.
                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        new_review_flag = true;
                        setLoadingProgress();
                        Toast.makeText(getContext(), R.string.error_configuration, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void getTopReviewers(){
        top_reviewer_flag = false;
        setLoadingProgress();
        ApiManager.getIxvitroApi(). getTopReviewers("json", new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                // The response map holds the result under the key "topreviewers".
                topReviewersResult = (TopReviewersResult)apiResult.data.get("topreviewers");

                // Set before updateTopReviewers because that method ends in setLoadingProgress,
                // which must see the flag as true.
                top_reviewer_flag = true;
                reviewer_caption.setVisibility(View.VISIBLE);

                // top_reviewer view insertion
                updateTopReviewers();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                top_reviewer_flag = true;
                setLoadingProgress();
                Toast.makeText(getContext(), R.string.error_configuration, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
