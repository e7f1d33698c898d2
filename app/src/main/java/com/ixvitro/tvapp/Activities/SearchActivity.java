/*
 * Runs a keyword search for TV programs in up to three result sections: a program-guide search, a
 * subtitle search and, depending on the launch mode, a server favorite search or a match against
 * locally stored downloads. Each guide or subtitle page of up to 10 programs is sent to a "check"
 * call, and only the programs it confirms are sorted and appended to that section's list.
 * Submitting a query resets the page counters and lists and starts every section. "See more"
 * buttons, the date-range filter and the reconnect dialog re-enter the same request methods.
 * Shared state (keyword, per-section page counters, time window and the done flags programs_flag,
 * subtitles_flag and miss_flag) ties the async callbacks together and decides when the loading
 * indicator is hidden.
 */
package com.ixvitro.tvapp.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.NextProgramRecAdapter;
import com.ixvitro.tvapp.Adapters.SubtitleProgramAdapter;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Comparators.DateAscending;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.CheckInfo;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.Foreground;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Registers itself with Foreground in onCreate and releases that binding in onDestroy; both
 * foreground callbacks at the bottom only log or do nothing.
 */
public class SearchActivity extends AppCompatActivity implements Foreground.Listener {

    private Context mContext;
    private String TAG = "SearchActivity";
    private View loadingProgress;
    private RelativeLayout rlSecondaryLoadingIndicator;
    private Toolbar mToolbar;
    private SearchView searchView;
    private Spinner filterSpinner;
    private TextView resultProTitle, resultSubProTitle, resultFavProTitle;
    private ImageButton filterBtn;
    private RelativeLayout filterView;
    private RecyclerView mFavProgramsRecView, mProgramsRecView, mSubtitleProRecView;
    private RecyclerView.LayoutManager mFavProLayoutMgr;
    private LinearLayoutManager  mProgramsLayoutMgr,mSubtitleProLayoutMgr;
    private NextProgramRecAdapter mFavProAdapter, mProgramsAdapter;
    private SubtitleProgramAdapter mSubtitleProAdapter;
    /**
     * favPrograms, programs and programsWithSubtitles are handed to their adapters in onCreate, so
     * they must be cleared and filled in place rather than replaced. entirePrograms and
     * entireSubPrograms are rebuilt from scratch on every check response and hold only the latest
     * checked page. favPrograms stays null in GENERAL mode.
     */
    private ArrayList<Program> favPrograms, programs, programsWithSubtitles, entirePrograms,entireSubPrograms;
    private Button filterCancelBtn, filterApplyBtn, see_more_fav_btn, see_more_program_btn,see_more_sub_btn;

    private String keyword = null;
    /**
     * fav_page_number is the next favorite page to request. It starts at 1, is reset to 1 on
     * submit and is advanced by updateFavoritePrograms after each page is shown.
     */
    private int fav_page_number = 1, current_show_count = 0;
    /**
     * Next guide and subtitle pages to request. They are set to 1 in onCreate, on submit and on
     * filter apply, and advanced either after a page is appended or when a checked page keeps
     * nothing.
     */
    private int current_pro_page_number, current_sub_page_number,current_sub_show_count;
    /**
     * Each flag is false while its section's request chain is running and true once it succeeded,
     * came back empty or failed. setLoadingProgress hides the main indicator only when all
     * relevant flags are true, and miss_flag counts only outside GENERAL mode.
     */
    private boolean programs_flag,subtitles_flag,miss_flag;
    /**
     * Read from the launch intent in onCreate. It decides whether the favorite/download section
     * exists at all.
     */
    private int mode = GENERAL;
    /**
     * Epoch strings from Utils.getEpoch that bound both the guide and subtitle searches. They are
     * set by the filter spinner, or defaulted to seven days back until now by the first
     * searchProgramAction. The subtitle search has no default of its own and sends whatever is
     * stored here.
     */
    private String startTime = null;
    private String endTime = null;

    private ScrollView scrollView;
    /**
     * Hold the most recent response for each section; each arriving response overwrites the
     * previous one.
     */
    private SearchResult searchFavProResult, searchProgramResult,searchSubProResult;
    private CheckResult checkResult;

    private Foreground.Binding listenerBinding;
    /**
     * When true, updatePrograms shows the secondary indicator. updateProgramsWithSubtitles and the
     * empty or failed paths hide that indicator and clear this flag.
     */
    private boolean callSecondaryLoadingIndicator = true;

    /**
     * Launch modes. GENERAL shows only the guide and subtitle sections, FAVORITE adds a server
     * favorite search, and DOWNLOAD adds a match against the local download database.
     */
    public static final int GENERAL = 0;
    public static final int FAVORITE = 1;
    public static final int DOWNLOAD = 2;

    /**
     * Builds the launch intent with the mode under "search_param", the key onCreate reads back.
     * The no-animation flag pairs with overridePendingTransition(0,0) when leaving via the up
     * button.
     */
    public static Intent newInstance(Context context, int mode) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("search_param", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The application context feeds adapters, toasts and the database helper.
        // showFailureDialog builds its dialog with the activity itself instead.
        mContext = getApplicationContext();

        // A missing extra falls back to GENERAL.
        mode = getIntent().getIntExtra("search_param", GENERAL);

        // Kept so onDestroy can unbind; without that the Foreground registry would keep a
        // reference to this activity.
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        loadingProgress = findViewById(R.id.lay_loading_bar_search);
        loadingProgress.setVisibility(View.GONE);
        mToolbar = (Toolbar) findViewById(R.id.searchToolbar);

        resultProTitle = (TextView) findViewById(R.id.txt_search_result_title);
        resultProTitle.setVisibility(View.GONE);

        resultSubProTitle = (TextView) findViewById(R.id.txt_search_subpro_title);
        resultSubProTitle.setVisibility(View.GONE);

        resultFavProTitle = (TextView) findViewById(R.id.txt_search_fav_title);


        filterBtn = (ImageButton) findViewById(R.id.searchFilterButton);
        filterBtn.setOnTouchListener(filterBtnListener);
        // Stays disabled until onQueryTextChange sees non-empty text, so the filter panel cannot
        // be opened for an empty query.
        filterBtn.setEnabled(false);

        filterView = (RelativeLayout) findViewById(R.id.searchSetFilterView);
        filterView.setVisibility(View.GONE);

        filterSpinner = (Spinner) findViewById(R.id.searchFilterViewSpinner);
        filterSpinner.setOnItemSelectedListener(filterSpinnerListener);

        filterCancelBtn = (Button) findViewById(R.id.searchFilterViewCancelBtn);
        filterCancelBtn.setOnTouchListener(filterCancelBtnListener);

        filterApplyBtn = (Button) findViewById(R.id.searchFilterViewApplyBtn);
        filterApplyBtn.setOnTouchListener(filterApplyBtnListener);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Shared by the three "see more" buttons. Each one requests its section's next page with
        // the current keyword, and because the page counter was already advanced by the last
        // update, the new page is appended rather than replacing the list.
        View.OnClickListener onBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.btn_search_seemore_fav: {
                        getFavoritePrograms(keyword);
                        break;
                    }
                    case R.id.btn_search_seemore_pro:{
                        searchProgramAction(keyword,new Throwable().getStackTrace()[0].getLineNumber());
                        break;
                    }
                    case R.id.btn_search_seemore_subtitle:{
                        searchProgramWithSubtitles(keyword);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };

        mFavProgramsRecView = (RecyclerView)findViewById(R.id.rec_search_fav_pros);
        see_more_fav_btn = (Button)findViewById(R.id.btn_search_seemore_fav);

        rlSecondaryLoadingIndicator = (RelativeLayout)findViewById(R.id.search_secondary_loading_indicator);
        rlSecondaryLoadingIndicator.setVisibility(View.GONE);
        // The secondary indicator starts hidden and this flag starts false, so updatePrograms does
        // not show it unless the flag is set true again.
        callSecondaryLoadingIndicator = false;


        see_more_fav_btn.setOnClickListener(onBtnClickListener);
        mFavProgramsRecView.setVisibility(View.GONE);
        resultFavProTitle.setVisibility(View.GONE);
        see_more_fav_btn.setVisibility(View.GONE);
        // The favorite/download list and adapter exist only outside GENERAL mode. Code that
        // touches favPrograms or mFavProAdapter is reached only through mode checks or the
        // favorite "see more" button, which stays hidden in GENERAL.
        if(mode != GENERAL) {
            mFavProgramsRecView.setHasFixedSize(true);
            favPrograms = new ArrayList<Program>();
            // One vertical span, so the staggered grid lays the favorites out as a single column.
            mFavProLayoutMgr = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
            mFavProgramsRecView.setLayoutManager(mFavProLayoutMgr);
            mFavProAdapter = new NextProgramRecAdapter(favPrograms,false,mContext);
            mFavProgramsRecView.setAdapter(mFavProAdapter);
            if (mode == FAVORITE) {
                resultFavProTitle.setText(R.string.result_fav_title);
            } else if (mode == DOWNLOAD) {
                resultFavProTitle.setText(R.string.result_down_title);
            }
        }

        // The guide section uses a plain vertical list. The adapter keeps a reference to programs,
        // so later edits to that list show after notifyDataSetChanged.
        mProgramsRecView = (RecyclerView)findViewById(R.id.rec_search_programs);
        mProgramsRecView.setHasFixedSize(true);
        programs = new ArrayList<Program>();
        mProgramsLayoutMgr = new LinearLayoutManager(mContext);
        mProgramsLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        mProgramsRecView.setLayoutManager(mProgramsLayoutMgr);
        mProgramsAdapter = new NextProgramRecAdapter(programs,false,mContext);
        mProgramsRecView.setAdapter(mProgramsAdapter);
        current_pro_page_number = 1;
        see_more_program_btn = (Button)findViewById(R.id.btn_search_seemore_pro);
        see_more_program_btn.setOnClickListener(onBtnClickListener);
        see_more_program_btn.setVisibility(View.GONE);

        // The subtitle section uses its own adapter type but the same paging pattern as the guide
        // section, with page counter and "see more" button.
        mSubtitleProRecView = (RecyclerView)findViewById(R.id.rec_search_subtitle);
        mSubtitleProRecView.setHasFixedSize(true);
        programsWithSubtitles = new ArrayList<Program>();
        mSubtitleProLayoutMgr = new LinearLayoutManager(mContext);
        mSubtitleProLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        mSubtitleProRecView.setLayoutManager(mSubtitleProLayoutMgr);
        mSubtitleProAdapter = new SubtitleProgramAdapter(programsWithSubtitles,mContext);
        mSubtitleProRecView.setAdapter(mSubtitleProAdapter);
        current_sub_page_number = 1;
        see_more_sub_btn = (Button)findViewById(R.id.btn_search_seemore_subtitle);
        see_more_sub_btn.setOnClickListener(onBtnClickListener);
        see_more_sub_btn.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listenerBinding.unbind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // The SearchView comes from the menu item's action view, so it exists only after the menu
        // is inflated; keyword is first set by its listeners.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new query starts every section over: keyword is stored, page counters go back
                // to 1, lists are emptied and titles and "see more" buttons are hidden until
                // results arrive.
                keyword = query;
                current_pro_page_number = 1;
                current_sub_page_number = 1;
                resultProTitle.setVisibility(View.GONE);
                resultSubProTitle.setVisibility(View.GONE);
                programs.clear();
                programsWithSubtitles.clear();
                see_more_program_btn.setVisibility(View.GONE);
                see_more_sub_btn.setVisibility(View.GONE);
                // Favorite and download sections are reset and refilled only when the mode created
                // them.
                if (mode != GENERAL) {
                    resultFavProTitle.setVisibility(View.GONE);
                    favPrograms.clear();
                    fav_page_number = 1;
                    see_more_fav_btn.setVisibility(View.GONE);

                    if (mode == FAVORITE) {
                        getFavoritePrograms(keyword);
                    } else if (mode == DOWNLOAD) {
                        // Runs synchronously against the local database, so the download results
                        // are in place before the server searches below are sent.
                        searchDownloadProgram(keyword);
                    }
                }
                // Both server searches are started back to back and run concurrently; each clears
                // its own done flag first so the indicator stays up until both finish.
                searchProgramAction(keyword, new Throwable().getStackTrace()[0].getLineNumber());
                searchProgramWithSubtitles(keyword);
                searchView.clearFocus();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LOG.i(TAG,"onCreateOptionsMenu() onQueryTextChange() newText:"+newText+" newText.length():"+newText.length());
                // keyword follows the live text, not just submitted queries, so "see more" and
                // filter apply use whatever is currently typed.
                keyword = newText;
                if (newText.length() > 0) {
                    filterBtn.setEnabled(true);
                } else {
                    filterBtn.setEnabled(false);
                }
                return false;
            }
        });

        searchView.setFocusable(true);

        // Expand the SearchView.
        searchView.setIconified(false);

        // Request focus.
        searchView.requestFocusFromTouch();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow behaves like back, with the exit transition suppressed to match the
            // no-animation launch.
            case android.R.id.home: {
                super.onBackPressed();
                overridePendingTransition(0,0);
                return true;
            }
            // Settings calls an empty handler and then returns the superclass result.
            case R.id.action_settings: {
                onSearchSettingOptionClicked();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSearchSettingOptionClicked() {
    }

    /**
     * These touch listeners act only on ACTION_UP and return false, so the touch still reaches the
     * view's normal handling. This one opens the filter panel.
     */
    private View.OnTouchListener filterBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                LOG.i(TAG,"filterBtnListener() clicked");
                filterView.setVisibility(View.VISIBLE);
            }

            return false;
        }
    };

    /**
     * Closes the filter panel without touching the time window already chosen in the spinner.
     */
    private View.OnTouchListener filterCancelBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP) {
                LOG.i(TAG,"filterCancelBtnListener() clicked");
                filterView.setVisibility(View.GONE);
            }
            return false;
        }
    };

    private View.OnTouchListener filterApplyBtnListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Applying runs both searches again with startTime and endTime as the spinner last set
            // them, hiding the panel and the soft keyboard first.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                LOG.i(TAG,"filterApplyBtnListener() clicked keyword:"+keyword);
                filterView.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly.
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

                // The new period is searched from its first page, in place of the old results.
                current_pro_page_number = 1;
                current_sub_page_number = 1;
                programs.clear();
                programsWithSubtitles.clear();
                mProgramsAdapter.notifyDataSetChanged();
                mSubtitleProAdapter.notifyDataSetChanged();
                searchProgramAction(keyword,new Throwable().getStackTrace()[0].getLineNumber());
                searchProgramWithSubtitles(keyword);
            }

            return false;
        }
    };

    /**
     * Selecting an item only stores the time window; no search runs until the apply button is
     * pressed.
     */
    private AdapterView.OnItemSelectedListener filterSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            LOG.i(TAG,"filterApplyBtnListener() selected item:"+position);

            // The spinner's first child is the view showing the current selection; the cast
            // assumes the item layout is a TextView.
            TextView dropdownItem = (TextView) parent.getChildAt(0);
            dropdownItem.setTextColor(Color.BLACK);

            // Maps the option position to days back from now, e.g. the two-weeks option gives
            // startTime = getEpoch(14) and endTime = getEpoch(0). Any position not listed falls
            // back to seven days.
            if(position == Constant.SEARCH_FILTER_ONE_WEEK_OPTION) {
                startTime = Utils.getEpoch(7);
            } else if(position == Constant.SEARCH_FILTER_TWO_WEEKS_OPTION) {
                startTime = Utils.getEpoch(14);
            } else if(position == Constant.SEARCH_FILTER_ONE_MONTH_OPTION) {
                startTime = Utils.getEpoch(30);
            } else if(position == Constant.SEARCH_FILTER_THREE_MONTHS_OPTION) {
                startTime = Utils.getEpoch(90);
            } else if(position == Constant.SEARCH_FILTER_SIX_MONTHS_OPTION) {
                startTime = Utils.getEpoch(180);
            } else {
                startTime = Utils.getEpoch(7);
            }

            endTime = Utils.getEpoch(0);
            LOG.i(TAG,"filterApplyBtnListener() startTime:"+startTime+" endTime:"+endTime);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Hides the main indicator once every relevant section is done, or shows it if it is hidden
     * while any section is still running; otherwise it leaves the indicator as is. For example, in
     * GENERAL mode with programs_flag true and subtitles_flag false, the indicator is shown.
     * calledFrom is used only in the log line.
     */
    private void setLoadingProgress(int calledFrom) {
        LOG.i(TAG,"setLoadingProgress() calledFrom:"+calledFrom);
        LOG.i(TAG,"setLoadingProgress() programs_flag:"+programs_flag+" subtitles_flag:"+subtitles_flag);
        if(mode == GENERAL) {
            LOG.i(TAG,"setLoadingProgress() if mode == GENERAL");
            if(programs_flag && subtitles_flag) {
                LOG.i(TAG,"setLoadingProgress() if mode == GENERAL   if (programs_flag && subtitles_flag) HIDE");
                loadingProgress.setVisibility(View.GONE);
            } else if(loadingProgress.getVisibility() == View.GONE) {
                LOG.i(TAG,"setLoadingProgress() if mode == GENERAL   else if (loadingProgress.getVisibility() == View.GONE) SHOW");
                loadingProgress.setVisibility(View.VISIBLE);
            }
        } else {
            LOG.i(TAG,"setLoadingProgress() else mode != GENERAL");
            if(programs_flag && subtitles_flag && miss_flag) {
                LOG.i(TAG,"setLoadingProgress() else mode != GENERAL   if (programs_flag && subtitles_flag && miss_flag) HIDE");
                loadingProgress.setVisibility(View.GONE);
            } else if(loadingProgress.getVisibility() == View.GONE) {
                LOG.i(TAG,"setLoadingProgress() else mode != GENERAL   else if (loadingProgress.getVisibility() == View.GONE) SHOW");
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends the latest favorite page to favPrograms, clearing the list first on page 1, and
     * reveals the section once it has any item. It then advances fav_page_number so the next "see
     * more" asks for the following page. Callers set miss_flag before calling, so the indicator
     * check at the end sees this section as done.
     */
    private void updateFavoritePrograms() {
        LOG.i(TAG,"updateFavoritePrograms()");
        if(fav_page_number == 1) {
            favPrograms.clear();
        }

        for(int i=0; i<searchFavProResult.programs.length; i++) {
            Program mProgram = searchFavProResult.programs[i];
            favPrograms.add(mProgram);
        }
        if(favPrograms.size() > 0) {
            mFavProgramsRecView.setVisibility(View.VISIBLE);
            resultFavProTitle.setVisibility(View.VISIBLE);
        }
        mFavProAdapter.setKeyword(keyword);
        mFavProAdapter.notifyDataSetChanged();
        fav_page_number++;
        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
    }

    /**
     * Appends the latest checked guide page to programs, clearing the list first when the counter
     * is on page 1. The title shows the running total: pages keeping 7 and then 10 programs give
     * "(17)". The page counter is advanced last, after the list update.
     */
    private void updatePrograms() {
        LOG.i(TAG,"updatePrograms()");
        if(current_pro_page_number == 1) {
            programs.clear();
        }
        for(int i=0; i<entirePrograms.size(); i++) {
            Program mProgram = entirePrograms.get(i);
            programs.add(mProgram);
        }
        mProgramsAdapter.setKeyword(keyword);
        mProgramsAdapter.notifyDataSetChanged();

        resultProTitle.setText(getString(R.string.result_pro_title)+"("+programs.size()+")");
        programs_flag = true;
        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
        if (callSecondaryLoadingIndicator) {
            rlSecondaryLoadingIndicator.setVisibility(View.VISIBLE);
        }
        current_pro_page_number++;
    }

    /**
     * Subtitle counterpart of updatePrograms. It also always hides the secondary indicator and
     * clears its flag, since the subtitle results are the last to be filled in.
     */
    private void updateProgramsWithSubtitles(boolean isFirstCall) {
        if(current_sub_page_number == 1) {
            programsWithSubtitles.clear();
        }
        for(int i=0; i<entireSubPrograms.size(); i++) {
            Program mProgram = entireSubPrograms.get(i);
            programsWithSubtitles.add(mProgram);
        }
        mSubtitleProAdapter.setKeyword(keyword);
        mSubtitleProAdapter.notifyDataSetChanged();
        subtitles_flag = true;
        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
        rlSecondaryLoadingIndicator.setVisibility(View.GONE);
        callSecondaryLoadingIndicator = false;
        resultSubProTitle.setText(getString(R.string.result_sub_title)+"("+programsWithSubtitles.size()+")");
        current_sub_page_number++;
    }

    /**
     * "-1" in GTV_SESSION means no session is held, so a new one is fetched. Otherwise the held
     * session is checked first and both searches start on success; on failure nothing further
     * happens and no search starts.
     */
    private void checkGtvSessionAndSearch(final String keyword) {
        if ("-1".equals(ApiConstant.GTV_SESSION)) {
            getGtvSessionAndSearch(keyword);
        } else {
            ApiManager.getIxvitroApi().checkGtvSession(
                    ApiConstant.GID,
                    ApiConstant.GTV_SESSION,
                    new ApiEventHandler() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            GtvSessionResult gtvsessionResult = (GtvSessionResult) result.data.get("gtvsession");

                            searchProgramAction(keyword,new Throwable().getStackTrace()[0].getLineNumber());
                            searchProgramWithSubtitles(keyword);
                        }

                        @Override
                        public void onFailure(int code, String errMsg) {

                        }
                    }
            );
        }
    }

    /**
     * Logs in with GID and PWD, saves the returned session to the "PreferInfo" preferences and to
     * ApiConstant.GTV_SESSION, then runs both searches. The reconnect button in showFailureDialog
     * enters here, and its searches continue from the current page counters because nothing resets
     * them.
     */
    private void getGtvSessionAndSearch(final String keyword) {
        ApiManager.getIxvitroApi().getGtvSession(
                ApiConstant.GID,
                ApiConstant.PWD,
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        GtvSessionResult gtvsessionResult = (GtvSessionResult) result.data.get("gtvsession");

                        SharedPreferences.Editor editor = getSharedPreferences("PreferInfo", MODE_PRIVATE).edit();
                        // The key is the string resource's text. Anything reading this preference
                        // must build the key the same way.
                        editor.putString(getString(R.string.sf_key_gtvsession), gtvsessionResult.gtvsession);
                        // commit writes synchronously, so the session is stored before the
                        // searches below are sent.
                        editor.commit();

                        // A static field, so every later API call in this process uses the new
                        // session.
                        ApiConstant.GTV_SESSION = gtvsessionResult.gtvsession;

                        searchProgramAction(keyword,new Throwable().getStackTrace()[0].getLineNumber());
                        searchProgramWithSubtitles(keyword);
                    }

                    @Override
                    public void onFailure(int code, String errMsg) {

                    }
                }
        );
    }

    /**
     * Requests the guide page current_pro_page_number, 10 per page, with type "epg" over startTime
     * to endTime. A null startTime gets the default seven-day window here. Every request shares
     * one handler, so each response overwrites searchProgramResult.
     */
    private void searchProgramAction(String keyword, int calledFrom) {
        if(startTime==null) {
            startTime = Utils.getEpoch(7);
            endTime = Utils.getEpoch(0);
        }
        LOG.i(TAG,"searchProgramAction() keyword:"+keyword+" calledFrom:"+calledFrom);
        LOG.i(TAG,"searchProgramAction() startTime:"+startTime+" endTime:"+endTime);
        programs_flag = false;
        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());

        ApiManager.getIxvitroApi().search(
                "json",
                ApiConstant.TSIDS,
                keyword,
                -1,
                -1,
                startTime,
                endTime,
                -1,
                -1,
                "std",
                current_pro_page_number,
                10,
                "epg",
                searchProgramActionApiEventHandler
        );
    }

    /**
     * A non-empty page goes to the check call. The "see more" button is decided from the raw page
     * size, before checking: 10 returned shows it even if the check keeps fewer, while 6 returned
     * hides it.
     */
    private ApiEventHandler searchProgramActionApiEventHandler = new ApiEventHandler() {

        @Override public void onSuccess(ApiResult result) {
            searchProgramResult = (SearchResult) result.data.get("search");
            if(searchProgramResult.programs.length > 0) {
                checkAndUpdateRecordedPrograms(searchProgramResult.programs, true);
                if (searchProgramResult.programs.length < 10) {
                    see_more_program_btn.setVisibility(View.GONE);
                } else {
                    see_more_program_btn.setVisibility(View.VISIBLE);
                }
            } else {
                // Shown only when the search itself returns no programs and no earlier page is
                // shown, not when the check filters a page down to none.
                if (programs.isEmpty()) {
                    Toast.makeText(mContext,"番組表の検索結果がありません。",Toast.LENGTH_LONG).show();
                    resultProTitle.setVisibility(View.GONE);
                }
                programs_flag = true;
                loadingProgress.setVisibility(View.GONE);
                rlSecondaryLoadingIndicator.setVisibility(View.GONE);
                callSecondaryLoadingIndicator = false;
                see_more_program_btn.setVisibility(View.GONE);
            }
        }

        // Marks the guide section done and then hides the indicator outright, whatever state the
        // subtitle section is in.
        @Override public void onFailure(int code, String errMsg) {
            programs_flag = true;
            setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
            loadingProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Sends one page to the "check" action and keeps each requested program whose gtvid matches a
     * CheckInfo with result 1, in the order of checkResult.data. For example, 10 programs with 3
     * confirmed give a list of 3, which is sorted and appended. A gtvid confirmed twice, or shared
     * by two requested programs, adds one entry per match. isEPG selects the guide or subtitle
     * section's list, flag and page counter. Null or empty check data shows the failure dialog.
     */
    private void checkAndUpdateRecordedPrograms(final Program[] requstPrograms, final boolean isEPG) {
        ApiManager.getIxvitroApi().multiProgramAction(
                "check",
                requstPrograms,

                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        LOG.i(TAG,"checkAndUpdateRecordedPrograms() onSuccess()");
                        checkResult = (CheckResult) result.data.get("check");
                        if (isEPG) {
                            if (checkResult.data != null && checkResult.data.length > 0) {
                                entirePrograms = new ArrayList<Program>();
                                for (int i = 0; i < checkResult.data.length; i++) {
                                    CheckInfo info = checkResult.data[i];
                                    if (info.result == 1) {
                                        for (int j = 0; j < requstPrograms.length; j++) {
                                            Program currentProgram = requstPrograms[j];
                                            if (info.gtvid.equals(currentProgram.gtvid)) {
                                                entirePrograms.add(currentProgram);
                                            }
                                        }
                                    }
                                }

                                // A page that keeps nothing skips straight to the next page, for
                                // example page 1 with no matches requests page 2. This repeats
                                // until a page keeps something or the search returns an empty
                                // page.
                                if (entirePrograms.size() == 0) {
                                    current_pro_page_number++;
                                    searchProgramAction(keyword,new Throwable().getStackTrace()[0].getLineNumber());
                                } else {
                                    // Sorting covers only this page, and it is appended after the
                                    // earlier pages, so the full list is ordered within each page
                                    // rather than across pages.
                                    sortNormalProgramsByDate(entirePrograms);
                                    programs_flag = true;
                                    updatePrograms();
                                    resultProTitle.setVisibility(View.VISIBLE);

                                }
                            } else {
                                programs_flag = true;
                                loadingProgress.setVisibility(View.GONE);
                                rlSecondaryLoadingIndicator.setVisibility(View.GONE);
                                callSecondaryLoadingIndicator = false;
                                showFailureDialog();
                            }
                        } else {
                            if (checkResult.data != null && checkResult.data.length > 0) {
                                entireSubPrograms = new ArrayList<Program>();
                                for (int i = 0; i < checkResult.data.length; i++) {
                                    CheckInfo info = checkResult.data[i];
                                    if (info.result == 1) {
                                        for (int j = 0; j < requstPrograms.length; j++) {
                                            Program currentSubProgram = requstPrograms[j];
                                            if (info.gtvid.equals(currentSubProgram.gtvid)) {
                                                entireSubPrograms.add(currentSubProgram);
                                            }
                                        }
                                    }
                                }

                                // Same page-skipping rule as the guide branch, driven by the
                                // subtitle page counter.
                                if(entireSubPrograms.size()==0) {
                                    current_sub_page_number++;
                                    searchProgramWithSubtitles(keyword);
                                } else {
                                    sortNormalProgramsByDate(entireSubPrograms);
                                    subtitles_flag = true;
                                    updateProgramsWithSubtitles(false);
                                    resultSubProTitle.setVisibility(View.VISIBLE);
                                }
                            } else {
                                subtitles_flag = true;
                                loadingProgress.setVisibility(View.GONE);
                                rlSecondaryLoadingIndicator.setVisibility(View.GONE);
                                callSecondaryLoadingIndicator = false;
                                showFailureDialog();
                            }
                        }
                    }

                    // Marks only the section the page came from as done, hides the main indicator
                    // and offers reconnect or offline mode.
                    @Override
                    public void onFailure(int code, String errMsg) {
                        if (isEPG) {
                            programs_flag = true;
                        } else {
                            subtitles_flag = true;
                        }
                        loadingProgress.setVisibility(View.GONE);
                        showFailureDialog();
                    }
                }
        );
    }

    /**
     * Sorts the list in place with DateAscending.
     */
    private void sortNormalProgramsByDate(ArrayList<Program> normalPrograms) {
        Collections.sort(normalPrograms, new DateAscending());

    }

    /**
     * The main indicator is hidden as soon as a subtitle page arrives, before its check call
     * finishes. Non-empty pages go to the check with isEPG false, and the "see more" rule matches
     * the guide section: a full page of 10 shows it.
     */
    private ApiEventHandler searchProgramWithSubtitlesApiEventHandler = new ApiEventHandler() {

        @Override
        public void onSuccess(ApiResult result) {
            LOG.i(TAG,"searchProgramWithSubtitlesApiEventHandler onSuccess()");
            searchSubProResult = (SearchResult) result.data.get("search");
            loadingProgress.setVisibility(View.GONE);
            if(searchSubProResult.programs.length > 0) {
                checkAndUpdateRecordedPrograms(searchSubProResult.programs, false);
                if (searchSubProResult.programs.length < 10) {
                    see_more_sub_btn.setVisibility(View.GONE);
                } else {
                    see_more_sub_btn.setVisibility(View.VISIBLE);
                }
            } else {
                subtitles_flag = true;
                callSecondaryLoadingIndicator = false;
                // The no-results toast appears only when no earlier subtitle page was kept, so
                // running out of pages after "see more" stays silent.
                if (programsWithSubtitles.isEmpty()) {
                    Toast.makeText(mContext,getResources().getString(R.string.search_no_result_subtitles),Toast.LENGTH_LONG).show();
                    resultSubProTitle.setVisibility(View.GONE);
                }
                see_more_sub_btn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(int code, String errMsg) {
            subtitles_flag = true;
            loadingProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Requests the subtitle page current_sub_page_number, 10 per page, with type "subtitle" over
     * the same time window as the guide search. setLoadingProgress runs first and the indicator is
     * then forced visible regardless of its result.
     */
    private void searchProgramWithSubtitles(String keyword) {
        LOG.i(TAG,"searchProgramWithSubtitles()");
        subtitles_flag = false;
        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
        loadingProgress.setVisibility(View.VISIBLE);

        ApiManager.getIxvitroApi().search(
                "json",
                ApiConstant.TSIDS,
                keyword,
                -1,
                -1,
                startTime,
                endTime,
                -1,
                -1,
                "std",
                current_sub_page_number,
                10,
                "subtitle",
                searchProgramWithSubtitlesApiEventHandler
        );
    }

    /**
     * Matches the keyword against downloads stored locally, with no network call. Each stored
     * program is flagged as downloaded and added once if the keyword occurs in its title, bcname
     * or description, checked in that order. String.contains is case-sensitive, so "News" does not
     * match "evening news". The list is appended to without clearing; the submit handler clears it
     * first.
     */
    private void searchDownloadProgram(String Keyword) {
        LOG.i(TAG,"searchDownloadProgram()");
        miss_flag = false;
        loadingProgress.setVisibility(View.VISIBLE);
        DBHelper mDB = new DBHelper(mContext);
        // The string passed to getPrograms is a caller label built from TAG and the method name.
        ArrayList<Program> downloadPrograms = mDB.getPrograms(TAG+" searchDownloadProgram():"+new Throwable().getStackTrace()[0].getLineNumber());
        for(int i=0; i<downloadPrograms.size(); i++) {
            Program download_item = downloadPrograms.get(i);
            download_item.hasBeenDownloaded = true;
            if(download_item.title.contains(Keyword)) {
                favPrograms.add(download_item);
            } else if(download_item.bcname.contains(Keyword)) {
                favPrograms.add(download_item);
            } else if(download_item.description.contains(Keyword)) {
                favPrograms.add(download_item);
            }
        }

        // All matches are shown at once, so there is no further page to request.
        see_more_fav_btn.setVisibility(View.GONE);
        if(favPrograms.size() > 0) {
            mFavProgramsRecView.setVisibility(View.VISIBLE);
            resultFavProTitle.setVisibility(View.VISIBLE);
        }
        mFavProAdapter.setKeyword(Keyword);
        mFavProAdapter.notifyDataSetChanged();
        // Marks the section done and hides the indicator directly rather than through
        // setLoadingProgress.
        miss_flag = true;
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Requests favorite page fav_page_number, 10 per page, from REC_START_TIME with no end time.
     * These results are shown as returned, with no check step. A full page of 10 shows "see more";
     * a shorter page hides it.
     */
    private void getFavoritePrograms(String keyword) {
        miss_flag = false;
        loadingProgress.setVisibility(View.VISIBLE);
        ApiManager.getIxvitroApi().search(
                "json",
                ApiConstant.TSIDS,
                keyword,
                -1,
                -1,
                ApiConstant.REC_START_TIME,
                null,
                -1,
                -1,
                "std",
                fav_page_number,
                10,
                "favorite",

                new ApiEventHandler() {

                    @Override
                    public void onSuccess(ApiResult result) {
                        searchFavProResult = (SearchResult) result.data.get("search");
                        // Set before updateFavoritePrograms so its indicator check treats this
                        // section as done.
                        miss_flag = true;
                        updateFavoritePrograms();
                        if(searchFavProResult.programs.length >= 10) {
                            see_more_fav_btn.setVisibility(View.VISIBLE);
                        } else {
                            see_more_fav_btn.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int code, String errMsg) {
                        miss_flag = true;
                        setLoadingProgress(new Throwable().getStackTrace()[0].getLineNumber());
                    }
                }
        );
    }

    /**
     * Builds a connection-failure dialog with reconnect, offline and help actions. Each call
     * creates and shows its own dialog, so failures in both sections show two. Reconnect fetches a
     * fresh session and reruns both searches. Offline switches the app-wide connect type, closes
     * this screen and opens MainActivity. Help opens the help URL with ACTION_VIEW.
     */
    private void showFailureDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View msgView = inflater.inflate(R.layout.layout_connect_failure, null);

        Button connectBtn = (Button) msgView.findViewById(R.id.btn_reconnect);
        Button offlineBtn = (Button) msgView.findViewById(R.id.btn_offline);
        TextView errorTextView = (TextView) msgView.findViewById(R.id.txt_login_error);
        TextView helpTextView = (TextView) msgView.findViewById(R.id.txt_login_fail_help);
        errorTextView.setText("(" + getString(R.string.msg_session_error) + ")");
        // The "02" in this log line is a fixed tag for this dialog.
        Log.i(getClass().getSimpleName(), "--== MSG_SESSION_FAILURE " + "02" + " ==--");

        builder.setTitle(R.string.error_configuration);
        builder.setView(msgView);

        final AlertDialog dialog = builder.create();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_reconnect: {
                        getGtvSessionAndSearch(keyword);
                        dialog.dismiss();
                        break;
                    }
                    case R.id.btn_offline: {
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                        SearchActivity.this.finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.txt_login_fail_help: {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
                        SearchActivity.this.startActivity(intent);
                        break;
                    }
                }
            }
        };

        connectBtn.setOnClickListener(clickListener);
        offlineBtn.setOnClickListener(clickListener);
        helpTextView.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * Foreground callbacks required by Foreground.Listener; becoming foreground only logs, and
     * going to background does nothing.
     */
    @Override
    public void onBecameForeground() {
        LOG.i(TAG,"onBecameForeground()");
    }

    @Override
    public void onBecameBackground() {

    }
}
