/*
 * Searches broadcast programmes by keyword and shows the results in up to three tabs: EPG matches,
 * subtitle matches, and a first tab that lists favourites or local downloads, depending on the
 * INVOKER extra. A server search fetches pages of 10. Each non-empty page goes through a "check"
 * request that keeps only programmes reported as recorded, and the surviving programmes are added
 * to a per-tab list that is redrawn in full into its BounceScrollView. The keyword, the
 * startTime/endTime window, the page counters and the loading flags are fields shared by all these
 * steps, and reaching the bottom of a list asks for the next page through botomReached. Searches
 * start from Enter in the search field, from a filter-range tap or from a session renewal, and the
 * EPG search always runs before the subtitle search. Rotation is locked while requests run, and
 * the lists survive a configuration change through the State snapshot.
 */
package com.ixvitro.tvapp.Activities;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.CheckInfo;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.Subtitle;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.LocalStreamingService;
import com.ixvitro.tvapp.Widget.BounceScrollView;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * BounceScrollView calls botomReached with the tab id given to setBounceScrollViewListener. That
 * callback is the only path to the next-page requests, and rendering, network callbacks and state
 * all live in this one activity.
 */
public class SearchingActivity extends AppCompatActivity implements BounceScrollView.BounceScrollViewListener {

    private String TAG = getClass().getSimpleName();

    private RelativeLayout rlRoot;

    //Filter
    private RelativeLayout rlFilter;
    /**
     * The five rows of the filter panel, in the same order as FILTER_OPTION_1_WEEK to
     * FILTER_OPTION_6_MONTHS. rlFilterOptionListener maps each row to its range by view id, and
     * setFilterOptions repaints them.
     */
    private RelativeLayout rlFilterOption1;
    private RelativeLayout rlFilterOption2;
    private RelativeLayout rlFilterOption3;
    private RelativeLayout rlFilterOption4;
    private RelativeLayout rlFilterOption5;

    /**
     * Titles of the five filter rows. setFilterOptions switches them between white text
     * (unselected) and colorPrimary (selected), so each one must match its row above.
     */
    private TextView tvFilterOption1;
    private TextView tvFilterOption2;
    private TextView tvFilterOption3;
    private TextView tvFilterOption4;
    private TextView tvFilterOption5;


    //Main
    private RelativeLayout rlMain;

    //Main Tabs
    private RelativeLayout rlTab1;
    /**
     * Tab 1 is the custom tab for favourites or downloads, tab 2 is EPG and tab 3 is subtitles.
     * Each tab has a highlight strip that setTabsState colours, and tab 1 also has a separator
     * that is hidden together with it for the normal invoker.
     */
    private RelativeLayout rlTab2;
    private RelativeLayout rlTabSeparator1;
    private RelativeLayout rlTabHighLight1;
    private RelativeLayout rlTabHighLight2;

    private TextView tvTab1;
    private TextView tvTab2;

    private RelativeLayout rlTab3;
    private RelativeLayout rlTabHighLight3;
    private TextView tvTab3;
    /**
     * Each bar is shown when its tab's request starts and hidden by the matching set...Title
     * method. pbTab1 is shared by the favourite and download paths, because only one of them runs
     * for a given invoker.
     */
    private ProgressBar pbTab1;
    private ProgressBar pbTab2;
    private ProgressBar pbTab3;

    //Toolbar
    private RelativeLayout rlToolbar;
    private ImageButton ibBack;
    private ImageButton ibFilter;
    private EditText etFilter;
    private InputMethodManager imm;

    private RelativeLayout rlItems;

    //Scrollviews
    private RelativeLayout rlItemsEpg;
    /**
     * Containers whose visibility setTabsState switches so that one list shows at a time. The
     * BounceScrollView inside each one holds a single LinearLayout, which is replaced on every
     * redraw.
     */
    private RelativeLayout rlItemsSubtitle;
    private RelativeLayout rlItemsCustom;
    /**
     * scrollViewCustom serves both the favourites list and the downloads list. Which one it holds
     * depends only on invoker, which does not change during a session.
     */
    private BounceScrollView scrollViewEpg;
    private BounceScrollView scrollViewSubtitle;
    private BounceScrollView scrollViewCustom;

    /**
     * Identifiers of the five date ranges, compared against selectedFilter. The day counts they
     * stand for (7, 14, 30, 90, 180) are applied only in the ACTION_UP branch of
     * rlFilterOptionListener.
     */
    private static int FILTER_OPTION_1_WEEK = 1;
    private static int FILTER_OPTION_2_WEEKS = 2;
    private static int FILTER_OPTION_1_MONTH = 3;
    private static int FILTER_OPTION_3_MONTHS = 4;
    private static int FILTER_OPTION_6_MONTHS = 5;

    /**
     * These values also identify each scroll view to BounceScrollView, which passes them back in
     * botomReached.
     */
    public static int TAB_CUSTOM = 0;
    public static int TAB_EPG = 1;
    public static int TAB_SUBTITLES = 2;


    /**
     * Used to announce a deleted download to other screens. addRemoveFavoriteProgram calls
     * LocalBroadcastManager.getInstance again, which returns the same process-wide manager.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Passed in the INVOKER extra. It decides what the first tab shows: nothing, favourites or
     * downloads.
     */
    public static int INVOKER_NORMAL = 1;
    public static int INVOKER_FAVORITES = 2;
    public static int INVOKER_DOWNLOADS = 3;

    /**
     * Key of the int extra written by newInstance and read in onCreate.
     */
    public static String INVOKER = "invoker";

    /**
     * -1 means no filter has been picked yet.
     */
    private int selectedFilter = -1;
    /**
     * Starts on EPG. setTabsVisibility also forces EPG for the normal invoker, because that
     * invoker has no custom tab to select.
     */
    private int selectedTab = TAB_EPG;

    /**
     * Toggled by the filter button. It decides whether the next press of that button opens or
     * closes the panel.
     */
    boolean filterIsVisible = false;

    /**
     * Epoch strings from Utils.getEpoch(n), n days before now. The EPG and subtitle searches send
     * both fields as the window. The favourite search sends only endTime and takes its start from
     * ApiConstant.REC_START_TIME.
     */
    private String startTime = null;
    private String endTime = null;
    /**
     * One page counter per server-backed tab. Each starts at 1, goes up by one only in the
     * callMore methods and returns to 1 on a new search.
     */
    private int currentEpgProgramPageNumber = 1;
    private int currentSubtitleProgramPageNumber = 1;
    private int currentFavoriteProgramPageNumber = 1;
    /**
     * Running counts of programmes kept by the check step since the last new search. They are
     * written to the log and carried through State.
     */
    private int recordedEpgProgramsNumber = 0;
    private int recordedSubtitleProgramsNumber = 0;
    private int recordedFavoriteProgramsNumber = 0;
    /**
     * Null until the first text change. Cells colour keyword matches only when it is non-null, and
     * the download filter reads it directly.
     */
    private String keyword;

    /**
     * Programmes kept so far for each tab, in the order they were added across pages. New searches
     * empty them in place, and the fill methods draw them from index 0 every time.
     */
    private ArrayList<Program> programsDownloadList = new ArrayList<Program>();
    private ArrayList<Program> programsEpgList = new ArrayList<Program>();
    private ArrayList<Program> programsSubtitleList = new ArrayList<Program>();
    private ArrayList<Program> programsFavoriteList = new ArrayList<Program>();

    /**
     * Replaced in onCreate by the intent extra and, after a configuration change, by the retained
     * value.
     */
    private int invoker = -1;

    /**
     * Each flag is true from the start of a search until its last callback. It blocks further
     * paging for that tab, and rotation is unlocked only when all three flags are false.
     */
    private boolean epgLoading = false;
    private boolean subtitleLoading = false;
    private boolean favoriteLoading = false;
    /**
     * Cleared when a page shorter than 10 arrives, which stops the bottom-reached requests for
     * that tab until the next search resets the flag.
     */
    private boolean thereAreMoreEpg = true;
    private boolean thereAreMoreSubtitle = true;
    private boolean thereAreMoreFavorite = true;
    /**
     * Keeps repeated request failures from stacking several copies of the settings screen.
     */
    private boolean connectionToGtv6TerminalShown = false;

    /**
     * Without an INVOKER extra, onCreate falls back to INVOKER_NORMAL.
     */
    public static Intent newInstance(Context context, int origin) {
        LOG.i("SearchingActivity", "newInstance() context.getClass().getSimpleName():" + context.getClass().getSimpleName());
        Intent intent = new Intent(context, SearchingActivity.class);
        // FLAG_ACTIVITY_NO_ANIMATION suppresses the system transition when this activity opens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(INVOKER, origin);
        return intent;
    }

    //region SCREEN MANAGEMENT
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(TAG, "onCreate()");

        // The layout must be set before any findViewById call below. Otherwise every lookup
        // returns null.
        setContentView(R.layout.activity_searching);

        // Obtained before any view work, because delete confirmations in download cells send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        invoker = getIntent().getIntExtra(INVOKER, INVOKER_NORMAL);
        LOG.i(TAG, "onCreate() invoker:" + invoker);

        rlRoot = (RelativeLayout) findViewById(R.id.activitySearchingRootRL);

        //Filter
        rlFilter = (RelativeLayout) findViewById(R.id.activitySearchingFilterRL);

        //Main
        rlMain = (RelativeLayout) findViewById(R.id.activitySearchingMainRL);

        //Main Tabs
        rlTab1 = (RelativeLayout) findViewById(R.id.activitySearchingTab1);
        rlTabSeparator1 = (RelativeLayout) findViewById(R.id.activitySearchingTabsSeparator1);
        tvTab1 = (TextView) findViewById(R.id.activitySearchingTabTitle1);
        rlTabHighLight1 = (RelativeLayout) findViewById(R.id.activitySearchingTabHighlight1);
        pbTab1 = (ProgressBar) findViewById(R.id.activitySearchingTabPB1);
        rlTab2 = (RelativeLayout) findViewById(R.id.activitySearchingTab2);
        tvTab2 = (TextView) findViewById(R.id.activitySearchingTabTitle2);
        rlTabHighLight2 = (RelativeLayout) findViewById(R.id.activitySearchingTabHighlight2);
        pbTab2 = (ProgressBar) findViewById(R.id.activitySearchingTabPB2);
        rlTab3 = (RelativeLayout) findViewById(R.id.activitySearchingTab3);
        tvTab3 = (TextView) findViewById(R.id.activitySearchingTabTitle3);
        rlTabHighLight3 = (RelativeLayout) findViewById(R.id.activitySearchingTabHighlight3);
        pbTab3 = (ProgressBar) findViewById(R.id.activitySearchingTabPB3);

        //Toolbar
        ibBack = (ImageButton) findViewById(R.id.activitySearchingImgBtnBack);
        ibFilter = (ImageButton) findViewById(R.id.activitySearchingImgBtnFilter);
        etFilter = (EditText) findViewById(R.id.activitySearchingEditTextFilter);

        //Containers and Scrollviews
        rlToolbar = (RelativeLayout) findViewById(R.id.activitySearchingToolbarRL);
        rlItems = (RelativeLayout) findViewById(R.id.activitySearchingScrollsContainerRL);
        rlItemsCustom = (RelativeLayout) findViewById(R.id.activitySearchingCustomItemsRL);
        rlItemsEpg = (RelativeLayout) findViewById(R.id.activitySearchingEpgItemsRL);
        rlItemsSubtitle = (RelativeLayout) findViewById(R.id.activitySearchingSubtitleItemsRL);

        scrollViewCustom = (BounceScrollView) findViewById(R.id.activitySearchingCustomItemsScrollView);
        scrollViewEpg = (BounceScrollView) findViewById(R.id.activitySearchingEpgItemsScrollView);
        scrollViewSubtitle = (BounceScrollView) findViewById(R.id.activitySearchingSubtitleItemsScrollView);

        // The second argument is the tab constant. botomReached receives it back to decide which
        // list to page.
        scrollViewCustom.setBounceScrollViewListener(this, TAB_CUSTOM);
        scrollViewEpg.setBounceScrollViewListener(this, TAB_EPG);
        scrollViewSubtitle.setBounceScrollViewListener(this, TAB_SUBTITLES);

        //set OnTouchListener
        rlTab1.setOnTouchListener(rlTabsListener);
        // All three tabs share one touch listener, which tells them apart by view id.
        rlTab2.setOnTouchListener(rlTabsListener);
        rlTab3.setOnTouchListener(rlTabsListener);

        // The key listener runs the search on Enter. The text watcher keeps keyword up to date and
        // enables the filter button only while there is text.
        etFilter.setOnKeyListener(etFilterListener);
        etFilter.addTextChangedListener(etFilterTextWatcher);

        // Stays disabled until the search field has text.
        ibFilter.setEnabled(false);

        // setTabsVisibility runs first because it may force selectedTab to EPG and hide the custom
        // list. setTabsState then highlights the tab and shows its list from that settled value.
        setTabsVisibility();
        setTabsState(selectedTab);

        rlFilterOption1 = (RelativeLayout) findViewById(R.id.activitySearchingFilterOption1);
        rlFilterOption2 = (RelativeLayout) findViewById(R.id.activitySearchingFilterOption2);
        rlFilterOption3 = (RelativeLayout) findViewById(R.id.activitySearchingFilterOption3);
        rlFilterOption4 = (RelativeLayout) findViewById(R.id.activitySearchingFilterOption4);
        rlFilterOption5 = (RelativeLayout) findViewById(R.id.activitySearchingFilterOption5);

        // The rows share one touch listener that splits the work by action: touch down previews
        // the highlight, touch up applies the range and searches.
        rlFilterOption1.setOnTouchListener(rlFilterOptionListener);
        rlFilterOption2.setOnTouchListener(rlFilterOptionListener);
        rlFilterOption3.setOnTouchListener(rlFilterOptionListener);
        rlFilterOption4.setOnTouchListener(rlFilterOptionListener);
        rlFilterOption5.setOnTouchListener(rlFilterOptionListener);

        tvFilterOption1 = (TextView) findViewById(R.id.activitySearchingFilterTitle1);
        tvFilterOption2 = (TextView) findViewById(R.id.activitySearchingFilterTitle2);
        tvFilterOption3 = (TextView) findViewById(R.id.activitySearchingFilterTitle3);
        tvFilterOption4 = (TextView) findViewById(R.id.activitySearchingFilterTitle4);
        tvFilterOption5 = (TextView) findViewById(R.id.activitySearchingFilterTitle5);

        ibBack.setOnClickListener(ibBackListener);
        ibFilter.setOnClickListener(ibFilterListener);

        // The end of the search window starts at now. startTime stays null until the first search
        // or a filter tap.
        endTime = Utils.getEpoch(0);  //today

        // Runs last, so every view, listener and the default endTime already exist when the
        // retained lists are redrawn or the keyboard is opened.
        recoverScreenData();

    }

    /**
     * Entered from the catch blocks of the EPG search and the EPG check. It asks for a new session
     * with the fixed ApiConstant.GID and PWD, stores it in preferences and in
     * ApiConstant.GTV_SESSION, and then starts every search for the current invoker again.
     */
    private void getGtvSessionAndSearch() {
        LOG.i(TAG, "getGtvSessionAndSearch()");
        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult apiResult) {
                GtvSessionResult gtvSessionResult = (GtvSessionResult) apiResult.data.get("gtvsession");
                // Private preferences file "PreferInfo". commit writes synchronously before
                // returning, so the new session is on disk before the searches restart.
                SharedPreferences preferInfo = getSharedPreferences("PreferInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferInfo.edit();
                // The key is the text of the string resource. Any reader of this preference has
                // to build the key the same way.
                editor.putString(getString(R.string.sf_key_gtvsession), gtvSessionResult.gtvsession);
                editor.commit();
                // The session is stored before the searches start again, so that they run with the
                // new value.
                ApiConstant.GTV_SESSION = gtvSessionResult.gtvsession;
                // Each search restarts as a new search, which clears the lists the failed attempt
                // may have partly filled.
                searchProgramActionEpg(true);
                // The EPG search must run before the subtitle search. It fills startTime and
                // endTime with the 7-day default when startTime is still null, and the subtitle
                // search sends those fields as they stand.
                searchProgramActionSubtitle(true);
                // The invoker-specific search comes after EPG and subtitles, matching the order
                // used by the Enter key and the filter touch-up.
                if (invoker == INVOKER_DOWNLOADS) {
                    searchProgramActionDownload(true);
                }

                if (invoker == INVOKER_FAVORITES) {
                    searchProgramActionFavorite(true);
                }
            }

            @Override
            public void onFailure(int status, String error) {
                // A failed renewal only shows a toast. No search restarts, so the lists keep
                // whatever they held when the error happened.
                Toast.makeText(SearchingActivity.this, getResources().getString(R.string.msg_session_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The normal invoker has no custom tab, so the first tab and its list are hidden and the EPG
     * tab is forced. The other invokers only relabel the first tab.
     */
    private void setTabsVisibility() {
        if (invoker == INVOKER_NORMAL) {
            rlTab1.setVisibility(View.GONE);
            rlTabSeparator1.setVisibility(View.GONE);
            selectedTab = TAB_EPG;
            rlItemsCustom.setVisibility(View.GONE);
        } else if (invoker == INVOKER_FAVORITES) {
            tvTab1.setText(getResources().getString(R.string.activity_searching_result_fav_title));
        } else if (invoker == INVOKER_DOWNLOADS) {
            tvTab1.setText(getResources().getString(R.string.activity_searching_result_down_title));
        }
    }

    /**
     * Every highlight is reset to black and only the selected tab's list stays visible, so exactly
     * one list shows at a time.
     */
    private void setTabsState(int selectedTab) {
        rlTabHighLight1.setBackgroundColor(getResources().getColor(R.color.black));
        rlTabHighLight2.setBackgroundColor(getResources().getColor(R.color.black));
        rlTabHighLight3.setBackgroundColor(getResources().getColor(R.color.black));
        // The argument shadows the field. This method only draws, so callers such as
        // rlTabsListener must store selectedTab themselves.
        if (selectedTab == TAB_CUSTOM) {
            rlTabHighLight1.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            rlItemsCustom.setVisibility(View.VISIBLE);
            rlItemsEpg.setVisibility(View.GONE);
            rlItemsSubtitle.setVisibility(View.GONE);
        } else if (selectedTab == TAB_EPG) {
            rlTabHighLight2.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            rlItemsCustom.setVisibility(View.GONE);
            rlItemsEpg.setVisibility(View.VISIBLE);
            rlItemsSubtitle.setVisibility(View.GONE);
        } else if (selectedTab == TAB_SUBTITLES) {
            rlTabHighLight3.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            rlItemsCustom.setVisibility(View.GONE);
            rlItemsEpg.setVisibility(View.GONE);
            rlItemsSubtitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * All five options go back to the unselected look first, then the selected one is highlighted.
     * -1 means nothing has been picked yet and is shown as one week, matching the 7-day default
     * start time.
     */
    private void setFilterOptions(boolean hideFilter) {
        // A pixel size read from the dimension resource and applied to all four sides of every
        // row.
        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_searching_filter_option_padding);

        rlFilterOption1.setBackground(getDrawable(R.drawable.rounded_green_bg_top_border_white));
        // setBackground with a drawable can replace the view's padding with the drawable's own, so
        // the padding is set again after each drawable.
        rlFilterOption1.setPadding(padding, padding, padding, padding);
        tvFilterOption1.setTextColor(getResources().getColor(R.color.white));

        rlFilterOption2.setBackground(getDrawable(R.drawable.bordered_bg_white));
        rlFilterOption2.setPadding(padding, padding, padding, padding);
        tvFilterOption2.setTextColor(getResources().getColor(R.color.white));

        rlFilterOption3.setBackground(getDrawable(R.drawable.bordered_bg_white));
        rlFilterOption3.setPadding(padding, padding, padding, padding);
        tvFilterOption3.setTextColor(getResources().getColor(R.color.white));

        rlFilterOption4.setBackground(getDrawable(R.drawable.bordered_bg_white));
        rlFilterOption4.setPadding(padding, padding, padding, padding);
        tvFilterOption4.setTextColor(getResources().getColor(R.color.white));

        rlFilterOption5.setBackground(getDrawable(R.drawable.rounded_green_bg_bottom_border_white));
        rlFilterOption5.setPadding(padding, padding, padding, padding);
        tvFilterOption5.setTextColor(getResources().getColor(R.color.white));

        if ((selectedFilter == -1) || (selectedFilter == FILTER_OPTION_1_WEEK)) {
            selectedFilter = FILTER_OPTION_1_WEEK;

            // The first and last rows use rounded drawables that match the top and bottom of the
            // panel. The middle rows use square ones.
            rlFilterOption1.setBackground(getDrawable(R.drawable.rounded_white_bg_top));
            rlFilterOption1.setPadding(padding, padding, padding, padding);
            tvFilterOption1.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if (selectedFilter == FILTER_OPTION_2_WEEKS) {
            // A plain colour background carries no padding of its own, so the middle rows keep
            // theirs without another setPadding call.
            rlFilterOption2.setBackgroundColor(Color.WHITE);
            tvFilterOption2.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if (selectedFilter == FILTER_OPTION_1_MONTH) {
            rlFilterOption3.setBackgroundColor(Color.WHITE);
            tvFilterOption3.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if (selectedFilter == FILTER_OPTION_3_MONTHS) {
            rlFilterOption4.setBackgroundColor(Color.WHITE);
            tvFilterOption4.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else if (selectedFilter == FILTER_OPTION_6_MONTHS) {
            rlFilterOption5.setBackground(getDrawable(R.drawable.rounded_white_bg_bottom));
            rlFilterOption5.setPadding(padding, padding, padding, padding);
            tvFilterOption5.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        // Only a completed selection on touch up closes the panel. Touch down keeps it open.
        if (hideFilter) {
            rlFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Called only from recoverScreenData on a fresh start. toggleSoftInput flips the current
     * state, so it opens the keyboard only when it is closed at that moment.
     */
    private void showSoftKeyboard() {
        LOG.i(TAG, "showSoftKeyboard()");
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The local InputMethodManager shadows the field of the same name. It is called from the back
     * button, when the filter panel opens and in onPause.
     */
    private void hideSoftKeyboard() {
        LOG.i(TAG, "hideSoftKeyboard()");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus is null when no view has focus. The NullPointerException is
            // swallowed, leaving the keyboard as it is.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {

        }
    }

    //endregion
    //region TAB EPG
    private void setTabEpgTitle(int totalValues) {
        // Writes the label with the count in brackets, for example "(23)" for 23 kept programmes,
        // and hides the tab's progress bar. Every path that ends an EPG request calls it.
        tvTab2.setText(getResources().getString(R.string.activity_searching_result_pro_title) + " (" + totalValues + ")");
        pbTab2.setVisibility(View.GONE);
    }

    /**
     * With isNewSearch true the counters, list and scroll position reset. With false, the request
     * fetches currentEpgProgramPageNumber, which callMoreEpgPrograms has already raised. The
     * response goes to checkAndUpdateRecordedProgramsEpg, or straight to the redraw when the page
     * is empty.
     */
    private void searchProgramActionEpg(boolean isNewSearch) {
        LOG.i(TAG, "searchProgramActionEpg() keyword:" + keyword);
        epgLoading = true;
        // Reset on every request, so paging is allowed again until a short page comes back.
        thereAreMoreEpg = true;
        // Only the EPG search locks the orientation. Rotation is unlocked again only once all
        // three loading flags are false, so whichever search finishes last releases it.
        disableRotation();
        if (isNewSearch) {
            this.currentEpgProgramPageNumber = 1;
            this.recordedEpgProgramsNumber = 0;
            // removeAll on the list itself empties it in place.
            programsEpgList.removeAll(programsEpgList);
            // A new search starts at the top of the list.
            scrollViewEpg.scrollTo(0, 0);
        }
        pbTab2.setVisibility(View.VISIBLE);
        // The 7-day default applies only before any filter has been picked. A filter tap sets
        // startTime, and the default never overrides it.
        if (startTime == null) {
            startTime = Utils.getEpoch(7);  //7 days ago
            endTime = Utils.getEpoch(0);  //today
        }

        // The three server searches differ only in start time, page counter and the last string:
        // "epg", "subtitle" or "favorite". The page size of 10 here is the same 10 that the
        // response handlers compare against.
        ApiManager.getIxvitroApi().search(
                "json", ApiConstant.TSIDS, keyword, -1, -1, startTime, endTime,
                -1, -1, "std", currentEpgProgramPageNumber, 10,
                "epg",
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        // Any exception while reading the response, such as a null search result,
                        // is treated as a session problem. The flag is cleared and
                        // getGtvSessionAndSearch runs.
                        try {
                            SearchResult searchProgramResult = (SearchResult) apiResult.data.get("search");
                            LOG.i(TAG, "searchProgramActionEpg.ApiEventHandler.onSuccess() searchProgramResult.programs.length:" + searchProgramResult.programs.length);
                            // Pages hold 10 items, the page size passed above. A short page means
                            // the server has nothing after it, so scrolling to the bottom stops
                            // asking. An exactly full last page still allows one more request,
                            // which comes back empty.
                            if (searchProgramResult.programs.length < 10) { // all were retrieved
                                thereAreMoreEpg = false;
                            }
                            if (searchProgramResult.programs.length == 0) {
                                setTabEpgTitle(programsEpgList.size());
                                // An empty page still redraws from the accumulated list. A later
                                // empty page keeps the earlier results on screen, and an empty
                                // first page shows an empty list.
                                scrollViewEpg.addView(fillListEpg(programsEpgList, 0));
                                epgLoading = false;

                                // Rotation is unlocked only when no other search is still running.
                                if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                                    enableRotation();
                                }

                            } else {
                                // epgLoading stays true here. The check callbacks clear it once
                                // the page has been filtered and drawn.
                                checkAndUpdateRecordedProgramsEpg(searchProgramResult.programs);
                            }
                        } catch (Exception e) {
                            epgLoading = false;
                            getGtvSessionAndSearch();

                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        // This failure path updates the title and may unlock rotation, but unlike
                        // the subtitle and favourite paths it does not open the settings screen.
                        setTabEpgTitle(programsEpgList.size());
                        epgLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });

    }

    /**
     * Sends the whole page with the "check" action and keeps the programmes whose check entry has
     * result 1. The outer loop walks the check entries, so kept programmes follow the order of the
     * check response, not of the page. For example, a page of 10 with 6 results of 1 adds 6
     * programmes and raises the tab count by 6.
     */
    private void checkAndUpdateRecordedProgramsEpg(Program[] programs) {
        ApiManager.getIxvitroApi().multiProgramAction(
                "check", programs, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                        try {
                            LOG.i(TAG, "checkAndUpdateRecordedProgramsEPGApiEventHandler.onSuccess() checkResult.data.length:" + checkResult.data.length);
                            // Null or empty check data adds nothing, but the list is still redrawn
                            // and the title, flag and rotation steps below still run.
                            if ((checkResult.data != null) && (checkResult.data.length > 0)) {
                                int recordedPrograms = 0;
                                for (int i = 0; i < checkResult.data.length; i++) {
                                    CheckInfo checkInfo = checkResult.data[i];
                                    // Only programs the check reports as result 1 are kept, so
                                    // each list holds recorded programs only. A program is added
                                    // once for each matching check entry. A gtvid that appears
                                    // twice in the check result therefore adds that program twice.
                                    if (checkInfo.result == 1) {
                                        for (int j = 0; j < programs.length; j++) {
                                            Program program = programs[j];
                                            if (checkInfo.gtvid.equals(program.gtvid)) {
                                                programsEpgList.add(program);
                                                recordedEpgProgramsNumber++;
                                                recordedPrograms++;
                                            }
                                        }
                                    }
                                }
                                LOG.i(TAG, "checkAndUpdateRecordedProgramsEPGApiEventHandler.onSuccess() recordedEpgProgramsNumber:" + recordedEpgProgramsNumber);
                                // The whole accumulated list is rebuilt on each page, not just the
                                // new page. Cell positions, and with them the alternating colours,
                                // stay continuous.
                                scrollViewEpg.addView(fillListEpg(programsEpgList, recordedPrograms));
                            } else {
                                scrollViewEpg.addView(fillListEpg(programsEpgList, 0));
                            }
                        } catch (Exception e) {
                            // After the catch, the title update, flag reset and rotation check
                            // below still run for this attempt.
                            getGtvSessionAndSearch();

                        }

                        setTabEpgTitle(programsEpgList.size());

                        epgLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        setTabEpgTitle(programsEpgList.size());
                        LOG.i(TAG, "checkAndUpdateRecordedProgramsEPGApiEventHandler.onFailure() errorCode:" + status + " errorMessage:" + error);
                        // A failed check, unlike a failed EPG search, opens the settings screen,
                        // at most once until the next onPause.
                        showErrorConnectionToGtv6Terminal();
                        epgLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });
    }


    /**
     * Builds a new vertical LinearLayout with one cell per programme in list order. The caller
     * adds it to scrollViewEpg, which this method has just emptied.
     */
    private LinearLayout fillListEpg(ArrayList<Program> programs, int recordedPrograms) {
        int programsNumber = programs.size();
        // The scroll view is emptied before the new list is built, so it ends up holding only the
        // one LinearLayout returned here.
        scrollViewEpg.removeAllViews();


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Every redraw inflates every accumulated cell again. After three pages with 10 kept
        // programmes each, 30 cells are built on the third redraw.
        for (int i = 0; i < programsNumber; i++) {
            linearLayout.addView(getEpgProgramCell(programs.get(i), i));
        }
        return linearLayout;
    }

    private View getEpgProgramCell(final Program program, final int position) {
        LOG.i(TAG, "getEpgProgramCell() position:" + position + " program.avg_rates:" + program.avg_rates + " program.title:" + program.title);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell_epg_program, (RelativeLayout) findViewById(R.id.cellEpgProgram));
        ImageButton ibFavoriteDownload = (ImageButton) cell.findViewById(R.id.cellEpgProgramMenuFavDownIB);
        RelativeLayout rlProgram = (RelativeLayout) cell.findViewById(R.id.cellEpgProgram);
        ImageView ivThumb = (ImageView) cell.findViewById(R.id.cellEpgProgramThumbIV);
        TextView tvTitle = (TextView) cell.findViewById(R.id.cellEpgProgramTitleTV);
        TextView tvBcname = (TextView) cell.findViewById(R.id.cellEpgProgramBcnameTV);
        TextView tvDate = (TextView) cell.findViewById(R.id.cellEpgProgramDateTV);
        TextView tvDescription = (TextView) cell.findViewById(R.id.cellEpgProgramDescTV);
        // Star views in display order. setRateStars indexes them from 0 for the first star.
        ImageView[] ivStarts = {
                (ImageView) cell.findViewById(R.id.cellEpgProgramRateStar1),
                (ImageView) cell.findViewById(R.id.cellEpgProgramRateStar2),
                (ImageView) cell.findViewById(R.id.cellEpgProgramRateStar3),
                (ImageView) cell.findViewById(R.id.cellEpgProgramRateStar4),
                (ImageView) cell.findViewById(R.id.cellEpgProgramRateStar5)
        };
        // Even positions use cell_back_color_2 and odd ones cell_back_color_1, giving alternating
        // rows.
        if (position % 2 == 0) {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_2));
        } else {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_1));
        }
        // The placeholder shows until the thumbnail arrives. fit() scales the image to the
        // ImageView's measured size.
        Picasso.with(this).load(program.thumbnail_url).placeholder(R.drawable.empty_thumb).fit().into(ivThumb);
        tvTitle.setText(program.title);
        tvBcname.setText(program.bcname);
        tvDate.setText(program.broadcastDate);
        tvDescription.setText(program.description);
        setRateStars(ivStarts, program.avg_rates);

        // setTextViewColorPartial sets the text again with a span, replacing the plain text set
        // above. Title, broadcaster name and description each get their first match coloured.
        if (keyword != null) {
            setTextViewColorPartial(tvTitle, program.title, keyword, Color.RED);
            setTextViewColorPartial(tvBcname, program.bcname, keyword, Color.RED);
            setTextViewColorPartial(tvDescription, program.description, keyword, Color.RED);
        }

        ibFavoriteDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "epgProgramCell.ibFavoriteDownload.onClick() title:" + program.title);
                showFavoriteDownloadDialog(program);
            }
        });

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "epgProgramCell.onClick() title:" + program.title);
                // The streaming type is computed from the program when the cell is tapped, not
                // when it was built.
                int streamingType = Utils.streamingTypeByTime(program);
                // The third argument is a caller label: fixed text plus the source line where the
                // Throwable is created, read from its top stack frame.
                Intent playIntent = ProgramActivity.newInstance(
                        SearchingActivity.this,
                        program,
                        "SearchingActivity line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingType);
                // The new screen slides in from the right while this one slides out to the left,
                // the same pair used by every cell tap here.
                Bundle options = ActivityOptions.makeCustomAnimation(SearchingActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(playIntent, options);

            }
        });

        return cell;

    }


    /**
     * Reached only through botomReached. While a request is in flight, or after a short page,
     * bottom events do nothing. Otherwise a full page 1 leads to a request for page 2, appended
     * through the same check step.
     */
    private void callMoreEpgPrograms() {
        LOG.i(TAG, "callMoreEpgPrograms() epgLoading:" + epgLoading + " thereAreMoreEpg:" + thereAreMoreEpg);
        if (epgLoading == false && thereAreMoreEpg) {
            // The page number goes up before the request is sent.
            currentEpgProgramPageNumber++;
            searchProgramActionEpg(false);
        }
    }

    //endregion
    //region TAB SUBTITLE
    private void setTabSubtitleTitle(int totalValues) {
        // Same label-and-count pattern as the EPG title, on tab 3.
        tvTab3.setText(getResources().getString(R.string.activity_searching_result_sub_title) + " (" + totalValues + ")");
        pbTab3.setVisibility(View.GONE);
    }

    /**
     * Same reset and paging rules as the EPG search, but this method neither locks rotation nor
     * fills in default times. It sends whatever startTime and endTime hold.
     */
    private void searchProgramActionSubtitle(boolean isNewSearch) {
        LOG.i(TAG, "searchProgramActionSubtitle() keyword:" + keyword);
        subtitleLoading = true;
        thereAreMoreSubtitle = true;
        if (isNewSearch) {
            this.currentSubtitleProgramPageNumber = 1;
            this.recordedSubtitleProgramsNumber = 0;
            programsSubtitleList.removeAll(programsSubtitleList);
            scrollViewSubtitle.scrollTo(0, 0);
        }
        pbTab3.setVisibility(View.VISIBLE);
        ApiManager.getIxvitroApi().search(
                "json", ApiConstant.TSIDS, keyword, -1, -1, startTime, endTime,
                -1, -1, "std", currentSubtitleProgramPageNumber, 10,
                "subtitle",
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        SearchResult searchProgramResult = (SearchResult) apiResult.data.get("search");
                        LOG.i(TAG, "searchProgramActionSubtitle.ApiEventHandler.onSuccess() searchProgramResult.programs.length:" + searchProgramResult.programs.length);
                        if (searchProgramResult.programs.length < 10) { // all were retrieved
                            LOG.i(TAG, "searchProgramActionSubtitle.ApiEventHandler.onSuccess() thereAreMoreSubtitle:" + thereAreMoreSubtitle);
                            LOG.i(TAG, "searchProgramActionSubtitle.ApiEventHandler.onSuccess() changing thereAreMoreSubtitle to false");
                            thereAreMoreSubtitle = false;
                        }
                        // As with EPG, an empty page redraws the accumulated list and ends the
                        // request here. A non-empty page leaves subtitleLoading set until the
                        // check finishes.
                        if (searchProgramResult.programs.length == 0) {
                            setTabSubtitleTitle(programsSubtitleList.size());
                            scrollViewSubtitle.addView(fillListSubtitle(programsSubtitleList, 0));
                            subtitleLoading = false;

                            if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                                enableRotation();
                            }

                        } else {
                            checkAndUpdateRecordedProgramsSubtitle(searchProgramResult.programs);
                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        setTabSubtitleTitle(programsSubtitleList.size());
                        // Unlike a failed EPG search, a failed subtitle search opens the settings
                        // screen.
                        showErrorConnectionToGtv6Terminal();
                        subtitleLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });
    }

    /**
     * Same check-and-keep rule as the EPG version, filling programsSubtitleList and redrawing
     * scrollViewSubtitle.
     */
    private void checkAndUpdateRecordedProgramsSubtitle(Program[] programs) {
        ApiManager.getIxvitroApi().multiProgramAction(
                "check", programs, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                        // The log line guards against null data, so a null check result logs 0
                        // here.
                        LOG.i(TAG, "checkAndUpdateRecordedProgramsSubtitleApiEventHandler.onSuccess() checkResult.data.length:" + (checkResult.data == null ? 0 : checkResult.data.length));
                        if ((checkResult.data != null) && (checkResult.data.length > 0)) {
                            int recordedPrograms = 0;
                            for (int i = 0; i < checkResult.data.length; i++) {
                                CheckInfo checkInfo = checkResult.data[i];
                                if (checkInfo.result == 1) {
                                    for (int j = 0; j < programs.length; j++) {
                                        Program program = programs[j];
                                        if (checkInfo.gtvid.equals(program.gtvid)) {
                                            programsSubtitleList.add(program);
                                            recordedSubtitleProgramsNumber++;
                                            recordedPrograms++;
                                        }
                                    }
                                }
                            }
                            LOG.i(TAG, "checkAndUpdateRecordedProgramsSubtitleApiEventHandler.onSuccess() recordedSubtitleProgramsNumber:" + recordedSubtitleProgramsNumber);
                            scrollViewSubtitle.addView(fillListSubtitle(programsSubtitleList, recordedPrograms));
                        } else {
                            scrollViewSubtitle.addView(fillListSubtitle(programsSubtitleList, 0));
                        }


                        setTabSubtitleTitle(programsSubtitleList.size());

                        subtitleLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        setTabSubtitleTitle(programsSubtitleList.size());
                        showErrorConnectionToGtv6Terminal();
                        subtitleLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });
    }

    /**
     * Rebuilds the whole subtitle list into a new LinearLayout. Each cell also receives its own
     * nested subtitle rows.
     */
    private LinearLayout fillListSubtitle(ArrayList<Program> programs, int recordedPrograms) {

        int programsNumber = programs.size();
        LOG.i(TAG, "fillListSubtitle() size:" + programsNumber);
        scrollViewSubtitle.removeAllViews();


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < programsNumber; i++) {
            linearLayout.addView(getSubtitleProgramCell(programs.get(i), i));
        }

        return linearLayout;
    }

    /**
     * Unlike the EPG cell, this cell shows no description. It shows the matching subtitle lines
     * instead, each of which can be tapped to start playback at its time.
     */
    private View getSubtitleProgramCell(final Program program, final int position) {
        LOG.i(TAG, "getSubtitleProgramCell() position:" + position + " program.avg_rates:" + program.avg_rates + " program.title:" + program.title);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell_subtitle_program, (RelativeLayout) findViewById(R.id.cellSubtitleProgram));
        ImageButton ibFavoriteDownload = (ImageButton) cell.findViewById(R.id.cellSubtitleProgramMenuFavDownIB);
        RelativeLayout rlProgram = (RelativeLayout) cell.findViewById(R.id.cellSubtitleProgram);
        ImageView ivThumb = (ImageView) cell.findViewById(R.id.cellSubtitleProgramThumbIV);
        TextView tvTitle = (TextView) cell.findViewById(R.id.cellSubtitleProgramTitleTV);
        TextView tvBcname = (TextView) cell.findViewById(R.id.cellSubtitleProgramBcnameTV);
        TextView tvDate = (TextView) cell.findViewById(R.id.cellSubtitleProgramDateTV);
        LinearLayout llSubtitles = (LinearLayout) cell.findViewById(R.id.cellSubtitleSubtitlesLL);
        ImageView[] ivStarts = {
                (ImageView) cell.findViewById(R.id.cellSubtitleProgramRateStar1),
                (ImageView) cell.findViewById(R.id.cellSubtitleProgramRateStar2),
                (ImageView) cell.findViewById(R.id.cellSubtitleProgramRateStar3),
                (ImageView) cell.findViewById(R.id.cellSubtitleProgramRateStar4),
                (ImageView) cell.findViewById(R.id.cellSubtitleProgramRateStar5)
        };
        // Holds a colour resource id, not a colour value. Position 0 gives cell_back_color_2 and
        // position 1 gives cell_back_color_1, and the id is resolved for both the cell and its
        // rows.
        int backgroundColor = R.color.cell_back_color_1;

        if (position % 2 == 0) {
            backgroundColor = R.color.cell_back_color_2;
        }

        // The same colour resource is used for the cell and for its subtitle rows.
        fillSubtitlesView(llSubtitles, program, backgroundColor);

        rlProgram.setBackgroundColor(ContextCompat.getColor(this, backgroundColor));

        Picasso.with(this).load(program.thumbnail_url).placeholder(R.drawable.empty_thumb).fit().into(ivThumb);

        tvTitle.setText(program.title);
        tvBcname.setText(program.bcname);
        tvDate.setText(program.broadcastDate);

        setRateStars(ivStarts, program.avg_rates);

        // Only title and broadcaster name are highlighted here. Each subtitle row colours its own
        // match in getSubtitleView.
        if (keyword != null) {
            setTextViewColorPartial(tvTitle, program.title, keyword, Color.RED);
            setTextViewColorPartial(tvBcname, program.bcname, keyword, Color.RED);
        }

        ibFavoriteDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "subtitleProgramCell.ibFavoriteDownload.onClick() title:" + program.title);
                showFavoriteDownloadDialog(program);
            }
        });

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "subtitleProgramCell.onClick() title:" + program.title);
                int streamingType = Utils.streamingTypeByTime(program);
                Intent playIntent = ProgramActivity.newInstance(
                        SearchingActivity.this,
                        program,
                        "SearchingActivity line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingType);
                Bundle options = ActivityOptions.makeCustomAnimation(SearchingActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(playIntent, options);

            }
        });

        return cell;
    }

    /**
     * Same guard and page step as callMoreEpgPrograms, for the subtitle list.
     */
    private void callMoreSubtitlePrograms() {
        LOG.i(TAG, "callMoreSubtitlePrograms() subtitleLoading:" + subtitleLoading + " thereAreMoreSubtitle:" + thereAreMoreSubtitle);
        if (subtitleLoading == false && thereAreMoreSubtitle) {
            currentSubtitleProgramPageNumber++;
            searchProgramActionSubtitle(false);
        }
    }


    private void fillSubtitlesView(LinearLayout llSubtitles, Program program, int backgroundColor) {
        // program.subtitles must not be null. An empty array adds no rows. For times 5000, 5000,
        // 8000 and 5000 ms, three rows are added: the second 5000 line is skipped, and the last
        // 5000 follows 8000 so it gets a row of its own.
        int subtitlesNumber = program.subtitles.length;
        LOG.i(TAG, "fillSubtitlesView() subtitlesNumber:" + subtitlesNumber);
        int lastTime = -1;
        for (int i = 0; i < subtitlesNumber; i++) {
            LOG.i(TAG, "fillSubtitlesView() i:" + i + " time:" + program.subtitles[i].time_str + " mili:" + program.subtitles[i].timeMiliseconds + " sub:" + program.subtitles[i].text);
            // Only consecutive lines with the same time are merged into one row. The same time
            // appearing again after a different one gets a new row. Starting lastTime at -1 means
            // the first subtitle is always shown.
            if (program.subtitles[i].timeMiliseconds != lastTime) {
                lastTime = program.subtitles[i].timeMiliseconds;
                llSubtitles.addView(getSubtitleView(program, program.subtitles[i], backgroundColor));
            }
        }
    }

    private View getSubtitleView(final Program program, final Subtitle subtitle, int backgroundColor) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the row's XML layout params are not applied. The LinearLayout it
        // joins gives it default params.
        View cell = inflater.inflate(R.layout.subtitle_cell, null);
        // The row gets the parent cell's alternating colour so it blends into that cell.
        cell.setBackgroundColor(ContextCompat.getColor(this, backgroundColor));
        TextView tvTime = (TextView) cell.findViewById(R.id.txt_subtitle_time);
        TextView tvSubtitle = (TextView) cell.findViewById(R.id.txt_subtitle_text);
        tvTime.setText(subtitle.time_str);
        tvSubtitle.setText(subtitle.text);
        // Called without the null check the cells use, and only the first match in the subtitle
        // text is coloured.
        setTextViewColorPartial(tvSubtitle, subtitle.text, keyword, Color.RED);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "subtitleView.onClick() time:" + subtitle.time_str);
                int streamingType = Utils.streamingTypeByTime(program);
                // Playback starts one second before the subtitle, clamped at the start of the
                // programme. For example, 65000 ms gives 64000 and 500 ms gives 0.
                int time = subtitle.timeMiliseconds - 1000;
                if (time < 0) {
                    time = 0;
                }
                Intent playIntent = ProgramActivity.newInstance(
                        SearchingActivity.this,
                        program,
                        "SearchingActivity line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingType,
                        time);
                Bundle options = ActivityOptions.makeCustomAnimation(SearchingActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(playIntent, options);
            }
        });
        return cell;
    }


    //endregion
    //region TAB FAVORITES
    private void setTabFavoriteTitle(int totalValues) {
        // Shares tvTab1 and pbTab1 with the download title. Only one of the two is used for a
        // given invoker.
        tvTab1.setText(getResources().getString(R.string.activity_searching_result_fav_title) + " (" + totalValues + ")");
        pbTab1.setVisibility(View.GONE);
    }

    /**
     * Same reset and paging rules as the EPG search, but the window starts at
     * ApiConstant.REC_START_TIME instead of startTime. A filter change therefore only moves the
     * end of the favourites window.
     */
    private void searchProgramActionFavorite(boolean isNewSearch) {
        LOG.i(TAG, "searchProgramActionFavorite() keyword:" + keyword + " ApiConstant.REC_START_TIME:" + ApiConstant.REC_START_TIME);
        favoriteLoading = true;
        thereAreMoreFavorite = true;
        if (isNewSearch) {
            this.currentFavoriteProgramPageNumber = 1;
            this.recordedFavoriteProgramsNumber = 0;
            programsFavoriteList.removeAll(programsFavoriteList);
            scrollViewCustom.scrollTo(0, 0);
        }
        pbTab1.setVisibility(View.VISIBLE);
        ApiManager.getIxvitroApi().search(
                "json", ApiConstant.TSIDS, keyword, -1, -1, ApiConstant.REC_START_TIME, endTime,
                -1, -1, "std", currentFavoriteProgramPageNumber, 10,
                "favorite",
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        SearchResult searchProgramResult = (SearchResult) apiResult.data.get("search");
                        LOG.i(TAG, "searchProgramActionFavorite.ApiEventHandler.onSuccess() searchProgramResult.programs.length:" + searchProgramResult.programs.length);
                        if (searchProgramResult.programs.length < 10) { // all were retrieved
                            thereAreMoreFavorite = false;
                        }
                        if (searchProgramResult.programs.length == 0) {
                            setTabFavoriteTitle(programsFavoriteList.size());
                            scrollViewCustom.addView(fillListFavorite(programsFavoriteList, 0));
                            favoriteLoading = false;

                            if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                                enableRotation();
                            }

                        } else {
                            checkAndUpdateRecordedProgramsFavorite(searchProgramResult.programs);
                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        setTabFavoriteTitle(programsFavoriteList.size());
                        // Like the subtitle path, a failed favourite search opens the settings
                        // screen.
                        showErrorConnectionToGtv6Terminal();
                        favoriteLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });

    }

    /**
     * Same check-and-keep rule as the EPG version, filling programsFavoriteList and redrawing
     * scrollViewCustom.
     */
    private void checkAndUpdateRecordedProgramsFavorite(Program[] programs) {
        ApiManager.getIxvitroApi().multiProgramAction(
                "check", programs, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                        LOG.i(TAG, "checkAndUpdateRecordedProgramsFavoriteApiEventHandler.onSuccess() checkResult.data.length:" + (checkResult.data == null ? 0 : checkResult.data.length));
                        if ((checkResult.data != null) && (checkResult.data.length > 0)) {
                            int recordedPrograms = 0;
                            for (int i = 0; i < checkResult.data.length; i++) {
                                CheckInfo checkInfo = checkResult.data[i];
                                if (checkInfo.result == 1) {
                                    for (int j = 0; j < programs.length; j++) {
                                        Program program = programs[j];
                                        if (checkInfo.gtvid.equals(program.gtvid)) {
                                            programsFavoriteList.add(program);
                                            recordedFavoriteProgramsNumber++;
                                            recordedPrograms++;
                                        }
                                    }
                                }
                            }
                            LOG.i(TAG, "checkAndUpdateRecordedProgramsFavoriteApiEventHandler.onSuccess() recordedFavoriteProgramsNumber:" + recordedFavoriteProgramsNumber);
                            scrollViewCustom.addView(fillListFavorite(programsFavoriteList, recordedPrograms));
                        } else {
                            scrollViewCustom.addView(fillListFavorite(programsFavoriteList, 0));
                        }


                        setTabFavoriteTitle(programsFavoriteList.size());

                        favoriteLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }

                    @Override
                    public void onFailure(int status, String error) {
                        setTabFavoriteTitle(programsFavoriteList.size());
                        showErrorConnectionToGtv6Terminal();
                        favoriteLoading = false;

                        if (!epgLoading && !subtitleLoading && !favoriteLoading) {
                            enableRotation();
                        }
                    }
                });
    }

    /**
     * Rebuilds the favourites into scrollViewCustom, which the download path also uses. Only the
     * path matching the invoker ever runs.
     */
    private LinearLayout fillListFavorite(ArrayList<Program> programs, int recordedPrograms) {

        int programsNumber = programs.size();
        scrollViewCustom.removeAllViews();


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < programsNumber; i++) {
            linearLayout.addView(getFavoriteProgramCell(programs.get(i), i));
        }

        return linearLayout;
    }

    /**
     * Same layout and behaviour as the EPG cell, inflated from cell_favorite_program and with ids
     * taken from that layout.
     */
    private View getFavoriteProgramCell(final Program program, final int position) {
        LOG.i(TAG, "getFavoriteProgramCell() position:" + position + " program.avg_rates:" + program.avg_rates + " program.title:" + program.title);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell_favorite_program, (RelativeLayout) findViewById(R.id.cellFavoriteProgram));
        ImageButton ibFavoriteDownload = (ImageButton) cell.findViewById(R.id.cellFavoriteProgramMenuFavDownIB);
        RelativeLayout rlProgram = (RelativeLayout) cell.findViewById(R.id.cellFavoriteProgram);
        ImageView ivThumb = (ImageView) cell.findViewById(R.id.cellFavoriteProgramThumbIV);
        TextView tvTitle = (TextView) cell.findViewById(R.id.cellFavoriteProgramTitleTV);
        TextView tvBcname = (TextView) cell.findViewById(R.id.cellFavoriteProgramBcnameTV);
        TextView tvDate = (TextView) cell.findViewById(R.id.cellFavoriteProgramDateTV);
        TextView tvDescription = (TextView) cell.findViewById(R.id.cellFavoriteProgramDescTV);
        ImageView[] ivStarts = {
                (ImageView) cell.findViewById(R.id.cellFavoriteProgramRateStar1),
                (ImageView) cell.findViewById(R.id.cellFavoriteProgramRateStar2),
                (ImageView) cell.findViewById(R.id.cellFavoriteProgramRateStar3),
                (ImageView) cell.findViewById(R.id.cellFavoriteProgramRateStar4),
                (ImageView) cell.findViewById(R.id.cellFavoriteProgramRateStar5)
        };
        if (position % 2 == 0) {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_2));
        } else {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_1));
        }
        Picasso.with(this).load(program.thumbnail_url).placeholder(R.drawable.empty_thumb).fit().into(ivThumb);
        tvTitle.setText(program.title);
        tvBcname.setText(program.bcname);
        tvDate.setText(program.broadcastDate);
        tvDescription.setText(program.description);
        setRateStars(ivStarts, program.avg_rates);

        if (keyword != null) {
            setTextViewColorPartial(tvTitle, program.title, keyword, Color.RED);
            setTextViewColorPartial(tvBcname, program.bcname, keyword, Color.RED);
            setTextViewColorPartial(tvDescription, program.description, keyword, Color.RED);
        }

        ibFavoriteDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "favoriteProgramCell.ibFavoriteDownload.onClick() title:" + program.title);
                showFavoriteDownloadDialog(program);
            }
        });

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "favoriteProgramCell.onClick() title:" + program.title);
                int streamingType = Utils.streamingTypeByTime(program);
                Intent playIntent = ProgramActivity.newInstance(
                        SearchingActivity.this,
                        program,
                        "SearchingActivity line:" + new Throwable().getStackTrace()[0].getLineNumber(),
                        streamingType);
                Bundle options = ActivityOptions.makeCustomAnimation(SearchingActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(playIntent, options);

            }
        });

        return cell;
    }

    /**
     * Only called for the favourites invoker. Downloads have no paging.
     */
    private void callMoreFavoritePrograms() {
        LOG.i(TAG, "callMoreFavoritePrograms() favoriteLoading:" + favoriteLoading + " thereAreMoreFavorite:" + thereAreMoreFavorite);
        if (favoriteLoading == false && thereAreMoreFavorite) {
            currentFavoriteProgramPageNumber++;
            searchProgramActionFavorite(false);
        }
    }

    //endregion
    //region TAB DOWNLOADS
    private void setTabDownloadTitle(int totalValues) {
        tvTab1.setText(getResources().getString(R.string.activity_searching_result_down_title) + " (" + totalValues + ")");
        pbTab1.setVisibility(View.GONE);
    }

    /**
     * Runs synchronously on the caller's thread. It reads the whole program table, filters,
     * redraws and hides the bar before returning. It sets no loading flag and locks no rotation,
     * and it always starts from an empty list.
     */
    private void searchProgramActionDownload(boolean isNewSearch) {
        LOG.i(TAG, "searchProgramActionDownload");
        pbTab1.setVisibility(View.VISIBLE);
        programsDownloadList.removeAll(programsDownloadList);
        scrollViewCustom.scrollTo(0, 0);
        DBHelper dbHelper = new DBHelper(this);
        // The argument is a caller tag made of a label and the current line number.
        ArrayList<Program> programs = dbHelper.getPrograms("SearchActivity searchProgramActionDownload():" + new Throwable().getStackTrace()[0].getLineNumber());
        // String.contains is case-sensitive and the fields are tried in the order title,
        // broadcaster name, description. With keyword "News", "Evening News" matches and "evening
        // news" does not. A program matching several fields is added only once, because the
        // else-if chain stops at the first match.
        for (int i = 0; i < programs.size(); i++) {
            Program program = programs.get(i);
            // Every row from the database is flagged as already downloaded, including rows that do
            // not match the keyword.
            program.hasBeenDownloaded = true;
            // The download tab filters the local database rather than calling the server. A
            // program matches when its title, broadcaster name or description contains the
            // keyword. There is no paging.
            if (program.title.contains(keyword)) {
                programsDownloadList.add(program);
            } else if (program.bcname.contains(keyword)) {
                programsDownloadList.add(program);
            } else if (program.description.contains(keyword)) {
                programsDownloadList.add(program);
            }
        }
        scrollViewCustom.addView(fillListDownload(programsDownloadList));
        setTabDownloadTitle(programsDownloadList.size());
        pbTab1.setVisibility(View.GONE);
    }

    /**
     * Like the other fill methods, but with no page argument, because the download list is built
     * in one pass.
     */
    private LinearLayout fillListDownload(ArrayList<Program> programs) {

        int programsNumber = programs.size();
        scrollViewCustom.removeAllViews();


        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < programsNumber; i++) {
            linearLayout.addView(getDownloadProgramCell(programs.get(i), i));
        }

        return linearLayout;
    }

    /**
     * Unlike the other cells, this one has a delete button instead of the favourite/download menu,
     * and a tap plays the local copy instead of streaming from the server.
     */
    private View getDownloadProgramCell(final Program program, final int position) {
        LOG.i(TAG, "getDownloadProgramCell() position:" + position + " program.avg_rates:" + program.avg_rates + " program.title:" + program.title);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cell = inflater.inflate(R.layout.cell_download_program, (RelativeLayout) findViewById(R.id.cellDownloadProgram));
        ImageButton ibDeleteProgram = (ImageButton) cell.findViewById(R.id.cellDownloadProgramDeleteIB);
        RelativeLayout rlProgram = (RelativeLayout) cell.findViewById(R.id.cellDownloadProgram);
        ImageView ivThumb = (ImageView) cell.findViewById(R.id.cellDownloadProgramThumbIV);
        TextView tvTitle = (TextView) cell.findViewById(R.id.cellDownloadProgramTitleTV);
        TextView tvBcname = (TextView) cell.findViewById(R.id.cellDownloadProgramBcnameTV);
        TextView tvDate = (TextView) cell.findViewById(R.id.cellDownloadProgramDateTV);
        TextView tvDescription = (TextView) cell.findViewById(R.id.cellDownloadProgramDescTV);
        ImageView[] ivStarts = {
                (ImageView) cell.findViewById(R.id.cellDownloadProgramRateStar1),
                (ImageView) cell.findViewById(R.id.cellDownloadProgramRateStar2),
                (ImageView) cell.findViewById(R.id.cellDownloadProgramRateStar3),
                (ImageView) cell.findViewById(R.id.cellDownloadProgramRateStar4),
                (ImageView) cell.findViewById(R.id.cellDownloadProgramRateStar5)
        };
        if (position % 2 == 0) {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_2));
        } else {
            rlProgram.setBackgroundColor(ContextCompat.getColor(this, R.color.cell_back_color_1));
        }
        Picasso.with(this).load(program.thumbnail_url).placeholder(R.drawable.empty_thumb).fit().into(ivThumb);
        tvTitle.setText(program.title);
        tvBcname.setText(program.bcname);
        tvDate.setText(program.broadcastDate);
        tvDescription.setText(program.description);
        setRateStars(ivStarts, program.avg_rates);

        if (keyword != null) {
            setTextViewColorPartial(tvTitle, program.title, keyword, Color.RED);
            setTextViewColorPartial(tvBcname, program.bcname, keyword, Color.RED);
            setTextViewColorPartial(tvDescription, program.description, keyword, Color.RED);
        }

        ibDeleteProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "downloadProgramCell.ibDeleteProgram.onClick() title:" + program.title);
                // Created when the delete button is tapped, before the confirmation. Only the
                // confirm path uses it.
                final DBHelper dbHelper = new DBHelper(SearchingActivity.this);
                // Only the confirm listener deletes anything. Cancel just dismisses the dialog.
                Utils.showAlertDialog(SearchingActivity.this,
                        getString(R.string.ok),
                        getString(R.string.msg_sure_delete),
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // Order: other screens are told through a broadcast, then the
                                // database row is removed, then the list entry, then the list is
                                // redrawn, and the file is deleted last.
                                final String gtvID = program.gtvid;
                                Intent intent = new Intent(DownloadsFragment.NOTIFICATION_PROGRAM_DELETED);
                                // The broadcast carries the whole Program under "program_info",
                                // the same key startDownload uses for the download service.
                                intent.putExtra("program_info", program);
                                broadcastManager.sendBroadcast(intent);
                                dbHelper.deleteProgram(gtvID);
                                // position is the index from when this cell was built. The list is
                                // redrawn right after the removal, so the cells below get new
                                // positions.
                                programsDownloadList.remove(position);
                                scrollViewCustom.addView(fillListDownload(programsDownloadList));
                                Utils.deleteProgramFile(gtvID);
                            }
                        },
                        false,
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
            }
        });

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.i(TAG, "downloadProgramCell.onClick() title:" + program.title);
                Intent localStreamingService = new Intent(SearchingActivity.this, LocalStreamingService.class);
                // The local streaming service starts before offline playback opens.
                startService(localStreamingService);
                // The position passed is the cell's index in programsDownloadList when the cell
                // was built.
                Intent intent = OfflinePlayActivity.newInstance(SearchingActivity.this, program, position);
                Bundle options = ActivityOptions.makeCustomAnimation(SearchingActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(intent, options);
            }
        });

        return cell;
    }
    //endregion
    //region UTILS

    private void setRateStars(ImageView[] ivStarts, int avgRates) {

        // every star stands for 20 rate points; the star after the full ones is half when the rest is over half a star
        int fullStars = avgRates / 20;
        // Worked numbers: 75 gives 3 full stars and a rest of 15/20 = 0.75, so star index 3 is
        // half. 50 gives 2 full stars and a rest of 0.5, which is not over half, so index 2 stays
        // empty. 100 gives 5 full stars and no partial star.
        float rest = (float) (avgRates % 20) / 20;

        // Every star is first painted full or empty. The star right after the full ones is then
        // set to half or empty using rest.
        for (int i = 0; i < 5; i++) {
            if (i < fullStars) {
                ivStarts[i].setImageResource(R.drawable.rate_star_full);
            } else {
                ivStarts[i].setImageResource(R.drawable.rate_star_empty);
            }
        }
        // With all five stars full there is no next star to touch, and index 5 would be past the
        // array.
        if (fullStars == 5) {
            return;
        } else {
            if (rest > 0.5f) {
                ivStarts[fullStars].setImageResource(R.drawable.rate_star_half);
            } else {
                ivStarts[fullStars].setImageResource(R.drawable.rate_star_empty);
            }
        }

    }

    /**
     * The text is set again with a span, replacing any earlier text. For text "Morning News" and
     * highlight "News", indexOf gives 8 and characters 8 to 12 are coloured.
     */
    private void setTextViewColorPartial(TextView textView, String text, String highlight, int color) {
        // SPANNABLE makes getText return a Spannable, which the cast on the next line needs.
        textView.setText(text, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) textView.getText();
        // Only the first occurrence is coloured. The match is an exact, case-sensitive indexOf.
        // When the keyword does not occur, the text is set without a span.
        int start = text.indexOf(highlight);
        if (start >= 0) {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the match uncoloured.
            s.setSpan(new ForegroundColorSpan(color), start, start + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    //endregion
    //region LISTENERS
    private TextWatcher etFilterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LOG.i(TAG, "etFilterTextWatcher.onTextChanged() charSequence:" + s);
            // keyword follows every edit. The Enter handler reads it again from the field before
            // searching.
            keyword = s.toString();
            // Searching with the filter button enabled needs a non-empty keyword. Clearing the
            // text disables the button, but keyword still becomes the empty string.
            if (s.length() > 0) {
                ibFilter.setEnabled(true);
            } else {
                ibFilter.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    private View.OnKeyListener etFilterListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            LOG.i(TAG, "etFilterListener.onKey() keyEvent:" + event + " keyEvent:" + event);
            // The search runs once per Enter press, on key up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Read straight from the field, so the search uses exactly what is shown when
                    // Enter is released.
                    keyword = etFilter.getText().toString();
                    LOG.i(TAG, "etFilterListener.onKey() --== Performing Search:" + keyword + " ==--");
                    // EPG first, then subtitles. Only the EPG search sets the default time window
                    // the subtitle search reuses.
                    searchProgramActionEpg(true);
                    searchProgramActionSubtitle(true);
                    if (invoker == INVOKER_DOWNLOADS) {
                        searchProgramActionDownload(true);
                    }

                    if (invoker == INVOKER_FAVORITES) {
                        searchProgramActionFavorite(true);
                    }

                }
            }
            // Returning false lets the EditText handle the key as well.
            return false;
        }

    };


    private View.OnClickListener ibBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "ibBackListener.onClick()");
            // The keyboard is hidden while the search field still has focus, before the activity
            // starts closing.
            hideSoftKeyboard();
            onBackPressed();
        }
    };

    private View.OnClickListener ibFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LOG.i(TAG, "ibFilterListener.onClick()");
            // The highlight is refreshed before the panel is shown. A selectedFilter of -1 becomes
            // FILTER_OPTION_1_WEEK here.
            setFilterOptions(false);
            if (filterIsVisible) {

                LOG.i(TAG, "ibFilterListener.onClick() hidding filter");
                filterIsVisible = false;
                rlFilter.setVisibility(View.GONE);

            } else {

                LOG.i(TAG, "ibFilterListener.onClick() showing filter");
                filterIsVisible = true;
                // The keyboard is closed when the panel opens, so it does not cover the options.
                hideSoftKeyboard();
                rlFilter.setVisibility(View.VISIBLE);

            }
        }
    };

    private View.OnTouchListener rlFilterOptionListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LOG.i(TAG, "rlFilterOptionListener onTouch()");
            // Touch down only moves the highlight. Touch up applies the range, closes the panel
            // and starts every search again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.activitySearchingFilterOption1:
                        selectedFilter = FILTER_OPTION_1_WEEK;
                        break;
                    case R.id.activitySearchingFilterOption2:
                        selectedFilter = FILTER_OPTION_2_WEEKS;
                        break;
                    case R.id.activitySearchingFilterOption3:
                        selectedFilter = FILTER_OPTION_1_MONTH;
                        break;
                    case R.id.activitySearchingFilterOption4:
                        selectedFilter = FILTER_OPTION_3_MONTHS;
                        break;
                    case R.id.activitySearchingFilterOption5:
                        selectedFilter = FILTER_OPTION_6_MONTHS;
                        break;
                }
                // Passing false keeps the panel open during the press.
                setFilterOptions(false);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (v.getId()) {
                    case R.id.activitySearchingFilterOption1:
                        // Each option sets the start of the range that many days before now: 7,
                        // 14, 30, 90 or 180.
                        startTime = Utils.getEpoch(7);
                        selectedFilter = FILTER_OPTION_1_WEEK;
                        break;
                    case R.id.activitySearchingFilterOption2:
                        startTime = Utils.getEpoch(14);
                        selectedFilter = FILTER_OPTION_2_WEEKS;
                        break;
                    case R.id.activitySearchingFilterOption3:
                        startTime = Utils.getEpoch(30);
                        selectedFilter = FILTER_OPTION_1_MONTH;
                        break;
                    case R.id.activitySearchingFilterOption4:
                        startTime = Utils.getEpoch(90);
                        selectedFilter = FILTER_OPTION_3_MONTHS;
                        break;
                    case R.id.activitySearchingFilterOption5:
                        startTime = Utils.getEpoch(180);
                        selectedFilter = FILTER_OPTION_6_MONTHS;
                        break;
                }
                // Passing true repaints the rows and hides the panel before the searches start.
                setFilterOptions(true);
                // The end of the range moves forward to now on every filter change.
                endTime = Utils.getEpoch(0);
                // EPG first, then subtitles, the same order used in every place that starts a
                // search.
                searchProgramActionEpg(true);
                searchProgramActionSubtitle(true);
                if (invoker == INVOKER_DOWNLOADS) {
                    searchProgramActionDownload(true);
                }

                if (invoker == INVOKER_FAVORITES) {
                    searchProgramActionFavorite(true);
                }

            }
            // Returning false leaves the event to the row's own touch handling.
            return false;
        }
    };


    private View.OnTouchListener rlTabsListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The tab changes on touch down. Returning false lets the touch go on to the view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                switch (v.getId()) {
                    case R.id.activitySearchingTab1:
                        setTabsState(TAB_CUSTOM);
                        // The highlight and visible list change first, then the field is stored.
                        // botomReached does not read selectedTab, so paging is unaffected.
                        selectedTab = TAB_CUSTOM;
                        break;
                    case R.id.activitySearchingTab2:
                        setTabsState(TAB_EPG);
                        selectedTab = TAB_EPG;
                        break;

                    case R.id.activitySearchingTab3:
                        setTabsState(TAB_SUBTITLES);
                        selectedTab = TAB_SUBTITLES;
                        break;

                }
            }
            return false;
        }
    };

    //endregion
    //region OVERRIDDEN

    @Override
    public void botomReached(int tab) {
        // On the custom tab only favourites are paged. The downloads list is built all at once.
        if (tab == TAB_CUSTOM) {
            LOG.i(TAG, "botomReached() Custom scrollview reached bottom");

            if (invoker == INVOKER_FAVORITES) {

                callMoreFavoritePrograms();

            }
        } else if (tab == TAB_EPG) {
            LOG.i(TAG, "botomReached() EPG scrollview reached bottom");
            callMoreEpgPrograms();
        } else if (tab == TAB_SUBTITLES) {
            LOG.i(TAG, "botomReached() Subtitles scrollview reached bottom");
            callMoreSubtitlePrograms();
        }
    }

    /**
     * Snapshot kept across a configuration change through onRetainCustomNonConfigurationInstance.
     * The lists are passed as the same ArrayList objects the activity holds.
     */
    private class State {
        /**
         * The same fields as the activity, plus invoker. The constructor copies each value in, and
         * recoverScreenData copies them back one by one.
         */
        private int selectedFilter = -1;
        private int selectedTab = TAB_EPG;
        boolean filterIsVisible = false;
        public String startTime = null;
        public String endTime = null;
        public int currentEpgProgramPageNumber = 1;
        public int currentSubtitleProgramPageNumber = 1;
        public int currentFavoriteProgramPageNumber = 1;
        public int recordedEpgProgramsNumber = 0;
        public int recordedSubtitleProgramsNumber = 0;
        public int recordedFavoriteProgramsNumber = 0;
        public String keyword;
        public ArrayList<Program> programsDownloadList = new ArrayList<Program>();
        public ArrayList<Program> programsEpgList = new ArrayList<Program>();
        public ArrayList<Program> programsSubtitleList = new ArrayList<Program>();
        public ArrayList<Program> programsFavoriteList = new ArrayList<Program>();
        public int invoker;

        public State(int selectedFilter, int selectedTab, boolean filterIsVisible, String keyword, String startTime, String endTime, int currentEpgProgramPageNumber, int currentSubtitleProgramPageNumber, int currentFavoriteProgramPageNumber, int recordedEpgProgramsNumber, int recordedSubtitleProgramsNumber, int recordedFavoriteProgramsNumber, ArrayList<Program> programsDownloadList, ArrayList<Program> programsEpgList, ArrayList<Program> programsSubtitleList, ArrayList<Program> programsFavoriteList, int invoker) {
            this.selectedFilter = selectedFilter;
            this.selectedTab = selectedTab;
            this.filterIsVisible = filterIsVisible;
            this.keyword = keyword;
            this.startTime = startTime;
            this.endTime = endTime;
            this.currentEpgProgramPageNumber = currentEpgProgramPageNumber;
            this.currentSubtitleProgramPageNumber = currentSubtitleProgramPageNumber;
            this.currentFavoriteProgramPageNumber = currentFavoriteProgramPageNumber;
            this.recordedEpgProgramsNumber = recordedEpgProgramsNumber;
            this.recordedSubtitleProgramsNumber = recordedSubtitleProgramsNumber;
            this.recordedFavoriteProgramsNumber = recordedFavoriteProgramsNumber;
            this.programsDownloadList = programsDownloadList;
            this.programsEpgList = programsEpgList;
            this.programsSubtitleList = programsSubtitleList;
            this.programsFavoriteList = programsFavoriteList;
            this.invoker = invoker;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called by the framework when the activity is recreated for a configuration change. The
        // returned object is handed to the next instance.
        LOG.i(TAG, "onRetainCustomNonConfigurationInstance()");
        // The flags epgLoading, subtitleLoading, favoriteLoading and the thereAreMore flags are
        // not saved here.
        return new State(selectedFilter, selectedTab, filterIsVisible, keyword, startTime, endTime, currentEpgProgramPageNumber, currentSubtitleProgramPageNumber, currentFavoriteProgramPageNumber, recordedEpgProgramsNumber, recordedSubtitleProgramsNumber, recordedFavoriteProgramsNumber, programsDownloadList, programsEpgList, programsSubtitleList, programsFavoriteList, invoker);
    }


    /**
     * Called at the end of onCreate because the fill methods need the scroll views found above.
     * Retained lists are redrawn without a new request. The loading and thereAreMore flags are not
     * part of State, so they start again at false and true.
     */
    private void recoverScreenData() {
        // Null on a fresh start, which leads to the else branch. After a configuration change it
        // is the State returned above.
        Object object = getLastCustomNonConfigurationInstance();
        if (object != null) {
            State state = (State) object;
            selectedFilter = state.selectedFilter;
            selectedTab = state.selectedTab;
            filterIsVisible = state.filterIsVisible;
            keyword = state.keyword;
            startTime = state.startTime;
            endTime = state.endTime;
            currentEpgProgramPageNumber = state.currentEpgProgramPageNumber;
            currentSubtitleProgramPageNumber = state.currentSubtitleProgramPageNumber;
            currentFavoriteProgramPageNumber = state.currentFavoriteProgramPageNumber;
            recordedEpgProgramsNumber = state.recordedEpgProgramsNumber;
            recordedSubtitleProgramsNumber = state.recordedSubtitleProgramsNumber;
            recordedFavoriteProgramsNumber = state.recordedFavoriteProgramsNumber;
            programsDownloadList = state.programsDownloadList;
            programsEpgList = state.programsEpgList;
            programsSubtitleList = state.programsSubtitleList;
            programsFavoriteList = state.programsFavoriteList;
            // The retained invoker replaces the value read from the intent.
            invoker = state.invoker;
            // onCreate drew the default tab before it was restored, so the retained one is shown now.
            setTabsState(selectedTab);
            LOG.i(TAG, "recoverScreenData() state is not null, programsEpgList.size():" + programsEpgList.size());
            // The titles are written again because the new views start with their layout text.
            setTabEpgTitle(programsEpgList.size());
            // The second argument gives the size of the last partial page. For example, 23
            // retained items give 3.
            scrollViewEpg.addView(fillListEpg(programsEpgList, programsEpgList.size() % 10));
            setTabSubtitleTitle(programsSubtitleList.size());
            scrollViewSubtitle.addView(fillListSubtitle(programsSubtitleList, programsSubtitleList.size() % 10));
            if (invoker == INVOKER_DOWNLOADS) {
                setTabDownloadTitle(programsDownloadList.size());
                // Downloads are redrawn from the retained list without reading the database again.
                scrollViewCustom.addView(fillListDownload(programsDownloadList));
            }


            if (invoker == INVOKER_FAVORITES) {
                setTabFavoriteTitle(programsFavoriteList.size());
                scrollViewCustom.addView(fillListFavorite(programsFavoriteList, programsFavoriteList.size() % 10));
            }
        } else {
            LOG.i(TAG, "recoverScreenData() state is NULL");
            // The keyboard opens only on a fresh start, not when state comes back after a
            // configuration change.
            showSoftKeyboard();
        }
    }


    /**
     * Locks the screen to the current orientation so the activity is not recreated while a search
     * is running. When the orientation is neither landscape nor portrait, the sensor is ignored
     * instead.
     */
    private void disableRotation() {
        // Called at the start of every EPG search, and only there. The orientation stays locked
        // until enableRotation runs.
        LOG.i(TAG, "disableRotation()");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Any other orientation value falls back to NOSENSOR, which fixes the screen to the
            // device's natural orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    private void enableRotation() {
        LOG.i(TAG, "enableRotation()");
        // Hands the orientation back to the system once the searches have settled.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    protected void onPause() {
        super.onPause();
        LOG.i(TAG, "onPause()");
        // Reset here so that a later connection failure can show the settings screen again.
        connectionToGtv6TerminalShown = false;
        hideSoftKeyboard();
    }
    //endregion

    //region FAVORITE - DOWNLOAD ACTIONS

    private void showFavoriteDownloadDialog(final Program program) {
        // Opens a dialog with two buttons. One toggles the favourite state, labelled from
        // program.favorite, and the other queues a download. Either button closes the dialog.
        LOG.i(TAG, "showFavoriteDownloadDialog() program.title:" + program.title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.layout_program_action, null);
        Button btnAddFavorite = (Button) dialogView.findViewById(R.id.btn_action_protect);
        Button btnDownload = (Button) dialogView.findViewById(R.id.btn_action_download);

        // A program with favorite == 1 offers removal. Any other value offers adding.
        if (program.favorite == 1) {
            btnAddFavorite.setText(R.string.disprotect);
        } else {
            btnAddFavorite.setText(R.string.protect);
        }

        // The dialog title is drawn in black through an HTML font tag around the program title.
        builder.setTitle(Html.fromHtml("<font color='#000000'>" + program.title 
                + "</font>"));
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // One listener serves both buttons and picks the action by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_action_download:
                        // The download check and queuing happen before the dialog closes.
                        startDownload(program);
                        LOG.i(TAG, "showFavoriteDownloadDialog() download pressed");
                        break;
                    case R.id.btn_action_protect:
                        String action;
                        // The action follows the same favorite == 1 test that chose the button
                        // label.
                        if (program.favorite == 1) {
                            action = "unfavorite";
                        } else {
                            action = "favorite";
                        }
                        addRemoveFavoriteProgram(action, program);
                        LOG.i(TAG, "showFavoriteDownloadDialog() favorite pressed");
                        break;
                    default:
                        break;
                }
                // The dialog closes after any button, even the default case.
                dialog.dismiss();
            }
        };

        btnAddFavorite.setOnClickListener(onClickListener);
        btnDownload.setOnClickListener(onClickListener);

        dialog.show();
    }


    private void showErrorConnectionToGtv6Terminal() {
        // The settings screen opens at most once until onPause clears this flag. After leaving and
        // coming back, a failure can open it again.
        if (!connectionToGtv6TerminalShown) {
            connectionToGtv6TerminalShown = true;
            // The second argument is passed as true. The application context supplies both the
            // intent and the animation options.
            startActivity(AppConfigActivity.newInstance(getApplicationContext(), true),
                    ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle());
        }
    }

    @SuppressWarnings("deprecation")
    private void addRemoveFavoriteProgram(final String action, final Program currentProgram) {
        LOG.i(TAG, "addRemoveFavoriteProgram()");
        ApiManager.getIxvitroApi().programActionUnfavorite(
                action,
                currentProgram.starttime,
                currentProgram.endtime,
                currentProgram.tsid10,
                currentProgram.tsid16,
                currentProgram.service_type,
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        // The reply is read from the "check" entry, in the same CheckResult shape
                        // as the recorded-program check.
                        CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                        // Success is read from the first entry of the check result only.
                        if ((checkResult.data[0].result) == 1) {
                            if (action.equals("favorite")) {
                                Toast.makeText(SearchingActivity.this, R.string.protect_success, Toast.LENGTH_SHORT).show();
                                // Updating the Program object flips the dialog button label the
                                // next time the dialog opens for it.
                                currentProgram.favorite = 1;
                            } else {
                                Toast.makeText(SearchingActivity.this, R.string.disprotect_success, Toast.LENGTH_SHORT).show();
                                // A result of 1 for "unfavorite" clears the flag, so the dialog
                                // offers adding again next time.
                                currentProgram.favorite = 0;
                            }
                            // Other screens listening for "Protect_success" refresh their
                            // favourite state on this broadcast.
                            Intent intent = new Intent("Protect_success");
                            // Sent after either successful action, and only after success.
                            LocalBroadcastManager.getInstance(SearchingActivity.this).sendBroadcast(intent);
						} else {
                            // A result other than 1 and a request failure show the same toast.
                            Toast.makeText(SearchingActivity.this, R.string.protect_failure, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int errCode, String error) {
                        Toast.makeText(SearchingActivity.this, R.string.protect_failure, Toast.LENGTH_SHORT).show();
					}
                });
    }

    /**
     * Checks for an existing download first. Otherwise it stores the programme and starts
     * DownloadIntentService with it under "program_info".
     */
    private void startDownload(Program program) {
        LOG.i(TAG, "startDownload()");
        // A program already in the downloads is not added to the database or queued again.
        boolean existingDownload = DownloadsFragment.checkExistInDownloads(this, program);
        if (existingDownload) {
            try {
                Toast.makeText(this, getResources().getString(R.string.activity_program_already_downloaded), Toast.LENGTH_SHORT).show();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // The title is shown between corner brackets in front of the started message, with the
            // long duration.
            Toast.makeText(this, "「" + program.title + "」" + getString(R.string.download_video_started), Toast.LENGTH_LONG).show();
            DBHelper dbHelper = new DBHelper(this);
            // The program is written to the database before the service starts, so the downloads
            // list already holds it while the file downloads.
            dbHelper.addProgram(program);
            Intent intent = new Intent(this, DownloadIntentService.class);
            // The service receives the whole Program object, the same one just written to the
            // database.
            intent.putExtra("program_info", program);
            startService(intent);
        }
    }


    //endregion

}
