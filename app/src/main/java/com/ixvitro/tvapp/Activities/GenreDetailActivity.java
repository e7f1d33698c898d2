/*
 * Shows the recorded programs of one big genre, with a one-row horizontal strip of small genres
 * above a vertical program list. searchPrograms fetches one page of 20 search results,
 * checkAndUpdateRecordedPrograms keeps only those the "check" action reports as recorded and sorts
 * them by date, and updateGenrePrograms copies them ten at a time into the list the adapter
 * displays, fetching the next page once the current one is used up. Paging state lives in
 * current_page_number and current_show_count and is reset whenever a small genre is picked. API
 * failures open a dialog offering reconnect, offline mode or a help page, and downloads start from
 * the permission result using currentActionProgram.
 */
package com.ixvitro.tvapp.Activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.GenreRecyclerAdapter;
import com.ixvitro.tvapp.Adapters.NextProgramRecAdapter;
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
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.P2PTunnelService;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GenreDetailActivity extends IxvitroActivity implements Foreground.Listener{

    private Context mContext;

    private Toolbar mToolbar;
    private MenuItem mSearchAction;

    private RecyclerView mSmallGenreRecView;
    private GenreRecyclerAdapter mSmallGenreAdapter;
    private RecyclerView.LayoutManager mSmallGenreLayoutMgr;

    private RecyclerView mProgramRecView;
    private NextProgramRecAdapter mProgramAdapter;
    private LinearLayoutManager mProgramLayoutMgr;

    /**
     * Registered in onCreate and unbound in onDestroy, so foreground callbacks stop once the
     * activity is destroyed.
     */
    private Foreground.Binding listenerBinding;

    /**
     * Index into both the big_genre and all_genre resource arrays; the activity must be started
     * with a valid index through newInstance, because INITIAL_NUM (-1) is not a usable array
     * index.
     */
    private int bigGenreNumber = INITIAL_NUM;
    /**
     * Small genre code sent to the search API: 0 at start, the clicked position, or 15 for the
     * last strip item.
     */
    private int smallGenreNumber = INITIAL_NUM;
    /**
     * Stays null when the all_genre entry for the big genre is not a resource reference.
     */
    private String[] mSmallGenreNames;

    private static final int INITIAL_NUM = -1;

    private Button loadmoreProgramsBtn;

    /**
     * False while a search or record check is pending, true once recorded programs arrived or an
     * empty page ended the results; setLoadingProgress reads it to show or hide the spinner.
     */
    private boolean programs_flag;
    /**
     * The same list object is handed to the adapter, so it is only cleared and appended in place,
     * never reassigned.
     */
    private ArrayList<Program> genrePrograms;

    /**
     * One-based page number sent to the search API; advanced when a page's recorded programs are
     * all shown or the page held none.
     */
    private int current_page_number = 1;
    /**
     * How many entries of entirePrograms have already been copied into genrePrograms for the
     * current page.
     */
    private int current_show_count = 0;

    private String tag = getClass().getSimpleName();

    private View loadingProgress;
    private SearchResult searchResult;

    /**
     * Recorded programs of the current page only, rebuilt on every successful check response.
     */
    private ArrayList<Program> entirePrograms;

    /**
     * Program waiting for a download; set through setCurrentActionProgram and cleared when storage
     * permission is denied.
     */
    private Program currentActionProgram;

    public static Intent newInstance(Activity from, int bigGenreNumber) {
        Intent intent = new Intent(from, GenreDetailActivity.class);
        intent.putExtra("big_genre_number", bigGenreNumber);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i(tag, "onCreate()");
        setContentView(R.layout.activity_genre_detail);
        mContext = getApplicationContext();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        listenerBinding = Foreground.get(getApplication()).addListener(this);

        smallGenreNumber = 0;
        bigGenreNumber = getIntent().getIntExtra("big_genre_number", INITIAL_NUM);

        /** ジャンル名設定用 */
        String[] bigGenreNames = getResources().getStringArray(R.array.big_genre);
        getSupportActionBar().setTitle(bigGenreNames[bigGenreNumber]);

        Resources allRes = getResources();
        TypedArray ta = allRes.obtainTypedArray(R.array.all_genre);
        // getResourceId returns 0 when the entry is not a resource reference, which the check
        // below treats as no small genres.
        int resId = ta.getResourceId(bigGenreNumber, 0);
        if (resId > 0) {
            mSmallGenreNames = allRes.getStringArray(resId);
        }
        // TypedArray must be recycled after use; the string array has already been read out.
        ta.recycle();

        mSmallGenreRecView = (RecyclerView) findViewById(R.id.rec_small_genre);
        mSmallGenreRecView.setHasFixedSize(true);
        // A staggered grid with one span laid out horizontally gives a single scrolling row of
        // small genre items.
        mSmallGenreLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        mSmallGenreRecView.setLayoutManager(mSmallGenreLayoutMgr);
        mSmallGenreAdapter = new GenreRecyclerAdapter(mSmallGenreNames, false, mContext);
        mSmallGenreAdapter.setGenreItemClickEventLisnter(new GenreDetailActivity.IMethodCaller() {
            @Override
            public void onSmallGenreItemClicked(int position) {
                /** the last item stands for the "other" genre (15) */
                if (position == mSmallGenreNames.length - 1) {
                    smallGenreNumber = 15;
                }else {
                    smallGenreNumber = position;
                }
                // Choosing a genre restarts paging from page 1 with nothing shown yet.
                current_page_number = 1;
                current_show_count = 0;

                genrePrograms.clear();
                searchPrograms(smallGenreNumber, false);
            }
        });
        mSmallGenreRecView.setAdapter(mSmallGenreAdapter);

        mProgramRecView = (RecyclerView) findViewById(R.id.rec_program_genre);
        mProgramRecView.setHasFixedSize(true);
        mProgramLayoutMgr = new LinearLayoutManager(mContext);
        mProgramLayoutMgr.setOrientation(LinearLayoutManager.VERTICAL);
        mProgramRecView.setLayoutManager(mProgramLayoutMgr);

        genrePrograms = new ArrayList<Program>();
        mProgramAdapter = new NextProgramRecAdapter(genrePrograms, false, GenreDetailActivity.this);
        mProgramRecView.setAdapter(mProgramAdapter);

        View.OnClickListener loadMoreButtonListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.loadmore_genre_program_btn:
                        updateGenrePrograms();
                        break;
                }
            }
        };
        loadmoreProgramsBtn = (Button)findViewById(R.id.loadmore_genre_program_btn);
        loadmoreProgramsBtn.setOnClickListener(loadMoreButtonListener);

        // Hidden until updateGenrePrograms first reveals programs.
        loadmoreProgramsBtn.setVisibility(View.GONE);

        current_page_number = 1;

        loadingProgress = findViewById(R.id.lay_loading_bar_genre);
        // First load: small genre 0, page 1, replacing the list.
        searchPrograms(smallGenreNumber, false);

        currentActionProgram = null;
    }

    /**
     * Hides the spinner once programs_flag is true; otherwise shows it only if it is currently
     * gone.
     */
    private void setLoadingProgress() {
        if (programs_flag) {
            loadingProgress.setVisibility(View.GONE);
        }else {
            if (loadingProgress.getVisibility() == View.GONE) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mSearchAction = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listenerBinding.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The slide animation bundle is built for every item but passed only to the three settings
        // screens.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(
                getApplicationContext(), R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        Bundle animationBundle = options.toBundle();
        switch(item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                return true;
            case R.id.action_user_settings:
                startActivity(UserConfigActivity.newInstance(getApplicationContext()), animationBundle);
                // break (unlike return true) falls through to super.onOptionsItemSelected after
                // starting the screen.
                break;
            case R.id.action_terminal_settings:
                startActivity(TerminalConfigActivity.newInstance(getApplicationContext()), animationBundle);
                break;
            case R.id.action_app_settings:
                startActivity(com.ixvitro.tvapp.Activities.AppConfigActivity.newInstance(getApplicationContext()), animationBundle);
                return true;
            case R.id.action_search:
                startActivity(SearchingActivity.newInstance(getApplicationContext(),
                        SearchingActivity.INVOKER_NORMAL));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setCurrentActionProgram(Program program){
        currentActionProgram = program;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constant.PERMISSIONS_REQUEST_READ_WRITE_STORAGE:
                // The download proceeds if either of the first two requested permissions was
                // granted.
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || (grantResults.length >= 2
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                    startDownload();
                } else {
                    Toast.makeText(getApplicationContext(), "Permission is denied.", Toast.LENGTH_SHORT).show();
                    currentActionProgram = null;
                }
                break;
        }
    }

    /**
     * Does nothing without a pending program; otherwise skips programs already in the downloads
     * list, or stores the program in the database and starts DownloadIntentService with it.
     */
    public void startDownload() {
        if (currentActionProgram == null) return;
        if (DownloadsFragment.checkExistInDownloads(mContext, currentActionProgram)) {
            Toast.makeText(mContext,
                    "すでにダウンロードした番組です。",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext,
                    "「"+currentActionProgram.title+"」"+mContext.getString(R.string.download_video_started),
                    Toast.LENGTH_LONG).show();

            /** Save program info to database */
            DBHelper mDb = new DBHelper(mContext);
            // The database row is written before the service starts, so checkExistInDownloads sees
            // the program on a later attempt.
            mDb.addProgram(currentActionProgram);

            /** Start download service */
            Intent dlIntent = new Intent(mContext, DownloadIntentService.class);
            dlIntent.putExtra("program_info", currentActionProgram);
            startService(dlIntent);
            LOG.i(tag, "download service start! program gtvid is " + currentActionProgram.gtvid);
        }
    }

    /**
     * Appends the next block of at most ten programs from entirePrograms, or asks for the next
     * page when none remain. Example: 25 recorded programs show as 10, 20, then 25; the following
     * press finds rest_count 0, moves to the next page and searches with load_more true.
     */
    void updateGenrePrograms() {
        loadmoreProgramsBtn.setVisibility(View.VISIBLE);

        int rest_count = entirePrograms.size() - current_show_count;
        if (rest_count > 0) {
            /** show at most 10 programs at a time */
            if (rest_count >= 10) {
                rest_count = 10;
            }

            for (int i = current_show_count; i < current_show_count + rest_count; i++) {
                genrePrograms.add(entirePrograms.get(i));
            }

            current_show_count += rest_count;
            mProgramAdapter.notifyDataSetChanged();
            // Scrolls to the first newly added row: after the second block, size 20 minus
            // rest_count 10 gives position 10.
            mProgramLayoutMgr.scrollToPosition(genrePrograms.size() - rest_count);
        }else{
            current_page_number++;
            current_show_count = 0;

            // load_more true keeps the programs already listed while the next page loads.
            searchPrograms(smallGenreNumber, true);
        }

        // After a page request programs_flag is false, so the spinner appears until the response
        // arrives.
        setLoadingProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    /**
     * load_more false replaces the list and hides the load-more button; true appends. Either way
     * it marks loading and requests the page for the current big genre and the given small genre.
     */
    private void searchPrograms(int small_genre, final boolean load_more) {

        if (!load_more) {
            genrePrograms.clear();
            mProgramAdapter.notifyDataSetChanged();
            loadmoreProgramsBtn.setVisibility(View.GONE);
        }

        programs_flag = false;
        setLoadingProgress();

        // Requests page current_page_number with 20 results per page; the response is handled
        // asynchronously in the handler below.
        ApiManager.getIxvitroApi().search(
                "json",
                ApiConstant.TSIDS,
                null,
                bigGenreNumber,
                small_genre,
                ApiConstant.REC_START_TIME, null, -1, -1,
                "std",
                current_page_number,
                20,
                "epg",
                new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        searchResult = (SearchResult) apiResult.data.get("search");
                        // An empty page is the end of the results: there is nothing to check.
                        if (searchResult.programs.length == 0) {
                            programs_flag = true;
                            setLoadingProgress();
                            // No further pages exist, so the load-more button is hidden.
                            loadmoreProgramsBtn.setVisibility(View.GONE);
                            return;
                        }
                        // Only the recorded subset is shown, so every page goes through the record
                        // check before display.
                        checkAndUpdateRecordedPrograms(searchResult.programs);
                    }
                    @Override
                    public void onFailure(int code, String message) {
                        showFailureDialog();
                    }
                });
    }

    /**
     * Sends every program of the page to the "check" action and rebuilds entirePrograms from the
     * ones marked recorded, then shows the first block or moves on to the next page.
     */
    private void checkAndUpdateRecordedPrograms(final Program[] requstPrograms){
        ApiManager.getIxvitroApi().multiProgramAction(
                "check", requstPrograms, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult apiResult) {
                        CheckResult checkResult = (CheckResult) apiResult.data.get("check");
                        // A missing or differently sized check list cannot be matched to the
                        // request, so it is handled as a failure.
                        if (checkResult.data == null || requstPrograms.length != checkResult.data.length) {
                            // Calls this handler's own onFailure, which opens the failure dialog.
                            this.onFailure(-1, "Record Check failure");
                            return;
                        }

                        entirePrograms = new ArrayList<Program>();

                        /** keep only the programs that are recorded */
                        for (int i = 0; i < checkResult.data.length; i++) {
                            CheckInfo ci = checkResult.data[i];
                            if (ci.result == 1) {
                                for (int j = 0; j < requstPrograms.length; j++) {
                                    Program p = requstPrograms[j];
                                    if (ci.gtvid.equals(p.gtvid)) {
                                        entirePrograms.add(p);
                                    }
                                }
                            }
                        }

                        if (entirePrograms.size() > 0) {
                            // Sorted with DateAscending before the first block is copied out.
                            sortByDate(entirePrograms);
                            programs_flag = true;
                            updateGenrePrograms();
                        } else {
                            // A page with no recorded programs triggers the next page immediately;
                            // this repeats until a page has recorded programs, a page comes back
                            // empty, or a request fails.
                            current_page_number++;
                            current_show_count = 0;
                            searchPrograms(smallGenreNumber, true);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        showFailureDialog();
                    }
                });
    }

    /**
     * Builds the connection failure dialog from layout_connect_failure with a session error
     * message and wires its reconnect, offline and help controls.
     */
    private void showFailureDialog(){
        LOG.i(tag, "showFailureDialog()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.layout_connect_failure, null);
        Button btn_reconnect = (Button) dialogView.findViewById(R.id.btn_reconnect);
        Button btn_offline = (Button) dialogView.findViewById(R.id.btn_offline);
        TextView txt_error = (TextView) dialogView.findViewById(R.id.txt_login_error);
        TextView txt_help = (TextView) dialogView.findViewById(R.id.txt_login_fail_help);
        txt_error.setText("("+getString(R.string.msg_session_error)+")");
        Log.i(tag, "--== MSG_SESSION_FAILURE 01 ==--");

        builder.setTitle(R.string.error_configuration);

        builder.setView(dialogView);

        /** Set action of button clicking */
        final AlertDialog dialog = builder.create();
        View.OnClickListener clickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.btn_reconnect:
                        // Resets the show count before restarting from the splash screen.
                        current_show_count = 0;
                        dialog.dismiss();
                        resetApp();
                        break;
                    case R.id.btn_offline:
                        // Switches the shared connection type to offline, closes this screen and
                        // opens MainActivity.
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                        finish();
                        Intent mIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(mIntent);
                        break;
                    case R.id.txt_login_fail_help:
                        // The help text opens Constant.URL_LOGIN_FAIL_HELP in a viewer for that
                        // URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
                        startActivity(intent);
                        break;
                }
            }
        };
        btn_reconnect.setOnClickListener(clickListener);
        btn_offline.setOnClickListener(clickListener);
        txt_help.setOnClickListener(clickListener);

        dialog.show();
    }

    /**
     * Stops the P2P tunnel service when that connection type is active, then restarts from
     * SplashActivity.
     */
    private void resetApp(){
        LOG.i(tag, "resetApp()");
        if(ApiConstant.CURRENT_CONNECT_TYPE == ApiConstant.CONNECT_TYPE_P2PTUNNEL){
            Intent intent = new Intent(mContext, P2PTunnelService.class);
            stopService(intent);
        }
        Intent rrIntent = new Intent(getApplicationContext(), SplashActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing SplashActivity in the task.
        rrIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(rrIntent);

    }

    /**
     * Requests a new gtv session with the stored GID and password, saves it to the "PreferInfo"
     * preferences and ApiConstant.GTV_SESSION, then reruns a fresh search; a failure is ignored.
     */
    private void getGtvSessionAndSearch() {
        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD, new ApiEventHandler() {

            @Override
            public void onSuccess(ApiResult apiResult) {
                GtvSessionResult result = (GtvSessionResult) apiResult.data
                        .get("gtvsession");
                SharedPreferences sf = getSharedPreferences(
                        "PreferInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = sf.edit();
                editor.putString(getString(R.string.sf_key_gtvsession),
                        result.gtvsession);
                // commit writes synchronously, so the session is stored before the search starts.
                editor.commit();
                ApiConstant.GTV_SESSION = result.gtvsession;
                searchPrograms(smallGenreNumber, false);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        });
    }

    @Override
    public void onBecameForeground() {
        LOG.i(tag, "come foreground");
    }

    @Override
    public void onBecameBackground() {

    }

    /**
     * Sorts the list in place, earliest first according to DateAscending.
     */
    private void sortByDate(ArrayList<Program> target) {
        Comparator<Program> comparatorAscending = new DateAscending();
        Collections.sort(target, comparatorAscending);
    }

    /**
     * Callback given to GenreRecyclerAdapter; onSmallGenreItemClicked receives the position of the
     * tapped small genre item.
     */
    public interface IMethodCaller {
        void onSmallGenreItemClicked(int position);
    }
}
