/*
 * Plays one broadcast program in a GiraffePlayer and shows its details, star rating and reviews.
 * It also lists recorded follow-up programs that can be played in turn, and lets the user post a
 * review, protect the program or start a download. After onCreate, a program on a channel in
 * ApiConstant.TSIDS goes straight to the session check, and any other is first looked up by
 * search. The session check leads to a record check; when the program is recorded, full info is
 * fetched, then played, and the follow-up list is loaded. currentProgram is the shared state that
 * search, info fetch, live polling and list selection each replace, and streamingType decides the
 * stream URL and whether resume positions are reported.
 */
package com.ixvitro.tvapp.Activities;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.NextProgramRecAdapter;
import com.ixvitro.tvapp.Adapters.ReviewRecyclerAdapter;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.CheckInfo;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Model.ReviewInfo;
import com.ixvitro.tvapp.Data.Model.Subtitle;
import com.ixvitro.tvapp.Data.Results.CheckResult;
import com.ixvitro.tvapp.Data.Results.FavoriteServerResult;
import com.ixvitro.tvapp.Data.Results.GtvSessionResult;
import com.ixvitro.tvapp.Data.Results.PostReviewResult;
import com.ixvitro.tvapp.Data.Results.ProgramInfoResult;
import com.ixvitro.tvapp.Data.Results.ReviewResult;
import com.ixvitro.tvapp.Data.Results.SearchResult;
import com.ixvitro.tvapp.Foreground;
import com.ixvitro.tvapp.Fragments.DownloadsFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.Service.ResumeNotifierService;
import com.ixvitro.tvapp.utils.DensityUtil;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import tcking.github.com.giraffeplayer.GiraffeSubtitle;

/**
 * Implements Foreground.Listener so the app's foreground and background changes reach
 * onBecameForeground and onBecameBackground while the binding taken in onCreate is held.
 */
public class ProgramActivity extends IxvitroActivity implements Foreground.Listener {

    private static String TAG = "ProgramActivity";

    //UI
    private ImageButton programListBtn;
    private ImageButton reviewListBtn;
    private ImageButton add_reviewBtn;
    private Button postReviewBtn;

    //player
    private GiraffePlayer giraffePlayer;

    private TextView txtReviewsShow;

    //recommended program adapter
    private RecyclerView mNextProgramsRecView;
    private RecyclerView.LayoutManager mNextProLayoutMgr;
    private NextProgramRecAdapter mNextProAdapter;

    //review adapter
    private RecyclerView mReviewsRecView;
    private RecyclerView.LayoutManager mReviewsLayoutMgr;
    private RecyclerView.Adapter mReviewsAdapter;


    /**
     * The program on screen and the one every API call and stream URL is built from. It starts as
     * the intent's program and is replaced by the first search hit, by the fuller record from
     * getProgramInfo, by a new on-air program during live polling, or by a list item in
     * playInList.
     */
    private Program currentProgram;
    /**
     * Backing list of the review adapter; it is cleared and refilled in place so the adapter keeps
     * the same instance.
     */
    private ArrayList<ReviewInfo> reviews;
    /**
     * Backing list of the next-program adapter; after a record check, entry k here is the same
     * program as playList entry k + 1.
     */
    private ArrayList<Program> nextPrograms;
    /**
     * Programs the Previous and Next controls step through: the current program at index 0
     * followed by the recorded follow-ups. It stays empty until checkAndUpdateRecordedPrograms
     * fills it, so the controls do nothing before that.
     */
    private ArrayList<Program> playList;
    /**
     * Position in playList; only the Previous and Next controls move it.
     */
    private int currentProIndex = 0;

    private ReviewResult reviewResult;
    private PostReviewResult postReviewResult;
    private ProgramInfoResult receivedInfoResult;
    private SearchResult nextProgramResult;
    //get next programs (from search method)

    private EditText edit_Text;
    private EditText edit_Title;

    private Context mContext;

    private Animation animShow, animHide;

    private View post_review;
    private NestedScrollView mScrollView;

    //full screen control
    private FrameLayout fl_controller;
    boolean isPortrait = true;
    boolean isLocked = true;

    private long mPosition = 0;
    /**
     * True hides the loading bar and false shows it; see setLoadingProgress.
     */
    private boolean next_flag;
    private View loadingProgress;


    private View mReviewArea;


    //post stars
    private ImageView[] starBtns;
    //star button resource id list
    int[] starImgviewID = new int[]{
            R.id.img_star_1,
            R.id.img_star_2,
            R.id.img_star_3,
            R.id.img_star_4,
            R.id.img_star_5
    };
    //rate score, 0-100
    private int rateScore = 0;

    /**
     * VOD, LIVE or, only until onCreate resolves it, EVENT, as GiraffePlayer constants. It picks
     * the stream URL, whether a saved position is applied and whether resume positions are
     * reported.
     */
    private int streamingType;

    private Foreground.Binding listenerBinding;

    /**
     * Start position taken from the intent's seek_time extra; playVideo applies it once and then
     * zeroes it.
     */
    private int subtitleSeekTime;
    /**
     * Subtitles of the current program from getProgramInfo, or null when it has none.
     */
    private Subtitle[] currentSubtitles;

    private int Fail_Session_Single = 1;
    private int Fail_RecordCheck_Multi = 2;

    /**
     * Common or PostReview; in PostReview, onBackPressed closes the review form instead of leaving
     * the screen.
     */
    private Status uiStatus;
    /**
     * Set by the record check; when true, the protect and download actions only show a toast.
     */
    private boolean programIsNotRecorded = false;

    /**
     * Single timer for the live info refresh; each new schedule cancels the previous one.
     */
    private Timer programInfoTimer;

    public enum Status {Common, PostReview}

    /**
     * Callback the next-program adapter uses to report a tapped row by its position in
     * nextPrograms.
     */
    public interface IMethodCaller {
        void onNextItemClicked(int position);
    }

    /**
     * Builds the launch intent with the program and streaming type; calledFrom and the type name
     * only go to the log. With no seek_time extra, onCreate reads 0 and playback starts without a
     * forced position.
     */
    public static Intent newInstance(Activity activity, Program program, String calledFrom,
                                     int streamingType) {
        LOG.i(TAG, "newInstance()");

        String streamingTypeName = "STREAMING_TYPE_VOD";
        if (streamingType == GiraffePlayer.STREAMING_TYPE_EVENT)
            streamingTypeName = "STREAMING_TYPE_EVENT";
        else if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE)
            streamingTypeName = "STREAMING_TYPE_LIVE";

        LOG.i(TAG, "newInstance() 1" + " activity:" + activity.getClass().getSimpleName() + " calledFrom:" + calledFrom + " streamingType:" + streamingTypeName);

        Intent intent = new Intent(activity, ProgramActivity.class);
        intent.putExtra("program_info", program);
        intent.putExtra("streaming_type", streamingType);

        return intent;
    }

    /**
     * Same as the overload above, plus a seek_time extra that playVideo applies once as the start
     * position.
     */
    public static Intent newInstance(Activity activity, Program program, String calledFrom,
                                     int streamingType, int seekTime) {
        LOG.i(TAG, "newInstance()" + " seekTime:" + seekTime);

        String streamingTypeName = "STREAMING_TYPE_VOD";
        if (streamingType == GiraffePlayer.STREAMING_TYPE_EVENT)
            streamingTypeName = "STREAMING_TYPE_EVENT";
        else if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE)
            streamingTypeName = "STREAMING_TYPE_LIVE";

        LOG.i(TAG, "newInstance() 1" + " activity:" + activity.getClass().getSimpleName() + " calledFrom:" + calledFrom + " streamingType:" + streamingTypeName);

        Intent intent = new Intent(activity, ProgramActivity.class);
        intent.putExtra("program_info", program);
        intent.putExtra("streaming_type", streamingType);
        intent.putExtra("seek_time", seekTime);

        return intent;
    }


    /**
     * Adds no streaming_type extra, so onCreate falls back to STREAMING_TYPE_LIVE; a caller that
     * needs a recorded stream has to use an overload that passes the type.
     */
    public static Intent newInstance(Activity activity, Program program, int seekTime) {
        LOG.i(TAG, "newInstance() 2" + " activity:" + activity.getClass().getSimpleName());

        Intent intent = new Intent(activity, ProgramActivity.class);
        intent.putExtra("program_info", program);
        intent.putExtra("seek_time", seekTime);

        return intent;
    }

    /**
     * Receives the task-removed notice registered in onCreate; for a VOD stream it reports the
     * current player position as a resume action.
     */
    private BroadcastReceiver localBroacastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.i(TAG, "localBroacastReceiver onReceive()" + " action:" + action);

            if (streamingType == GiraffePlayer.STREAMING_TYPE_VOD)
                registerActionResume("localBroacastReceiver.onReceive()");
        }
    };

    /**
     * Shows or hides the shared loading bar from next_flag: true hides it, while false shows it
     * only if it was GONE, so a bar that is already visible or INVISIBLE is left as it is.
     */
    private void setLoadingProgress() {
        if (next_flag == true) {
            loadingProgress.setVisibility(View.GONE);
        } else {
            if (loadingProgress.getVisibility() == View.GONE) {
                loadingProgress.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 番組保護成功後にBroadcastを送信
     */
    private void publishProtectSuccess() {
        // Sent on the app's LocalBroadcastManager under the action Protect_success, so only
        // receivers registered in this process see it.
        Intent intent = new Intent("Protect_success");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.i(TAG, "onCreate()");

        // The resume notifier service is started for the time a program is open. It is stopped on
        // back, when another item is picked and when the screen is destroyed.
        startResumeNotifierService();

        // Listens for the task-removed notice so the VOD position can be reported; onDestroy
        // unregisters this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("notification_on_task_removed_while_playing_program");
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroacastReceiver, filter);

        setContentView(R.layout.activity_program);

        mContext = getApplicationContext();
        // The returned binding is kept so onDestroy can remove this listener again.
        listenerBinding = Foreground.get(getApplication()).addListener(this);

        // The intent's program is the starting point; the search, info fetch and polling steps may
        // replace it later.
        currentProgram = (Program) getIntent().getSerializableExtra("program_info");
        subtitleSeekTime = getIntent().getIntExtra("seek_time", 0);
        LOG.i(TAG, "onCreate() subtitleSeekTime:" + subtitleSeekTime);

        // A missing extra counts as LIVE. EVENT is never kept: it is resolved from the program's
        // times to a type used for the rest of the screen's life, and the log names LIVE as live
        // and any other result as VOD.
        streamingType = getIntent().getIntExtra("streaming_type", GiraffePlayer.STREAMING_TYPE_LIVE);
        if (streamingType == GiraffePlayer.STREAMING_TYPE_EVENT) {
            streamingType = Utils.streamingTypeByTime(currentProgram);
            String streamingTypeName = "";
            if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE)
                streamingTypeName = "STREAMING_TYPE_LIVE";
            else
                streamingTypeName = "STREAMING_TYPE_VOD";
            LOG.i(TAG, "onCreate() STREAMING_TYPE_EVENT, checking if play as vod or live:" + streamingTypeName);
        }

        // Init has to run before anything touches the player or the views, because it creates the
        // player and fills in the first program info from the intent's program.
        Init();

        loadingProgress = findViewById(R.id.lay_loading_bar_next);

        // Only live streams are polled: the timer fires a minute after the program's end time to
        // look for the next program on the channel.
        if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE) {
            delayedProgramInfoUpdate(Integer.valueOf(currentProgram.endtime), String.valueOf(currentProgram.tsid10));
        }

        // A channel listed in ApiConstant.TSIDS is played directly with the intent's program;
        // otherwise the program is looked up by title and start time, and the search result
        // decides what plays.
        if (ApiConstant.TSIDS.contains(String.valueOf(currentProgram.tsid10))) {
            PlayProgram();
        } else {
            searchProgramAction(currentProgram.title, currentProgram.starttime);
        }

    }

    /**
     * Schedules getNowOnAirProgram for 60 seconds after endTime, both counted in epoch seconds.
     * For example, endTime 1000 at current time 900 gives a difference of 160, so the task runs
     * after 160000 ms; at current time 1120 the difference of -60 is clamped to 0 and it runs at
     * once.
     */
    private void delayedProgramInfoUpdate(int endTime, String tsid) {
        int currentTime = Utils.getEpochInt(0);
        int difference = endTime + 60 - currentTime;
        LOG.i(TAG, "delayedProgramInfoUpdate() endTime:" + endTime + " currentTime:" + currentTime + " difference:" + difference + " seconds");
        if (difference < 0)
            difference = 0;
        // The clamped value is copied into a final local so the anonymous TimerTask can read it
        // for its log line.
        final int differenceFinal = difference;
        // The TimerTask runs on the Timer's own thread, so the API call and the view updates that
        // follow are posted back to the UI thread. A new timer takes the place of the one before,
        // and onDestroy cancels it.
        if (programInfoTimer != null)
            programInfoTimer.cancel();
        programInfoTimer = new Timer();
        programInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOG.i(TAG, "delayedProgramInfoUpdate() running after " + differenceFinal + " seconds");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getNowOnAirProgram(tsid);
                    }
                });
            }
        }, 1000 * differenceFinal);
    }

    /**
     * Asks the server which program is on air on channel tsid. It either reschedules itself for
     * the same program or switches the screen's info and reviews to the new one. The stream itself
     * is not restarted here, since the live URL built in playVideo carries no start or end time.
     */
    private void getNowOnAirProgram(final String tsid) {
        LOG.i(TAG, "getNowOnAirProgram()");

        ApiManager.getIxvitroApi().getNowOnAirPrograms("json", "2", tsid, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                // A reply that arrives after the screen was closed, or after a recorded program
                // took the place of the live one, is dropped, and the polling ends there.
                if (isFinishing() || streamingType != GiraffePlayer.STREAMING_TYPE_LIVE)
                    return;
                final SearchResult searchResult = (SearchResult) result.data.get("search");
                LOG.i(TAG, "getNowOnAirProgram() onSuccess() searchResult.programs.length:" + searchResult.programs.length);
                // Only the first program returned for the channel is compared with the one on
                // screen. With none on air, the program on screen is kept and checked again.
                final Program program = searchResult.programs.length > 0 ? searchResult.programs[0] : currentProgram;
                LOG.i(TAG, "getNowOnAirProgram() onSuccess() currentProgram.gtvid:" + currentProgram.gtvid + " program.gtvid" + program.gtvid);
                if (currentProgram.gtvid.equals(program.gtvid)) {
                    LOG.i(TAG, "getNowOnAirProgram() onSuccess() current and nowOnAir programs are the same, will be called it again in one minute");
                    // Passing now + 5 as the end time makes delayedProgramInfoUpdate wait 5 + 60 =
                    // 65 seconds before the next check.
                    int nextCheckTime = Utils.getEpochInt(0) + 5;
                    delayedProgramInfoUpdate(nextCheckTime, tsid);
                } else {
                    LOG.i(TAG, "getNowOnAirProgram() onSuccess() current and nowOnAir programs are different, updating program info");
                    currentProgram = program;
                    setProgramInfo();
                    getProgramReviews();

                    // The next poll is timed from the new program's end, so polling follows the
                    // channel from one program to the next.
                    delayedProgramInfoUpdate(Integer.valueOf(currentProgram.endtime), String.valueOf(currentProgram.tsid10));
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "getNowOnAirProgram() onFailure()");
            }
        });
    }

    /**
     * Starts two independent chains: the session check, which ends in playback, and the review
     * fetch. The reviews can arrive before or after the stream starts.
     */
    private void PlayProgram() {
        LOG.i(TAG, "PlayProgram()");

        checkGtvSession();
        getProgramReviews();
    }

    /**
     * Searches the channels in ApiConstant.TSIDS for the title and start time. The first hit
     * becomes currentProgram and goes to PlayProgram, whose chain also loads the follow-up list if
     * that program is recorded. With no hit, the intent's program is shown and played as it is,
     * and getNextPrograms is called here as well. A failed search shows the session failure
     * dialog.
     */
    private void searchProgramAction(String title, String starttime) {
        LOG.i(TAG, "searchProgramAction()");

        ApiManager.getIxvitroApi().search("json", ApiConstant.TSIDS,
                title, -1, -1,
                starttime, null, -1, -1, "sta", -1, -1, "epg", new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        SearchResult searchResult = (SearchResult) result.data.get("search");
                        if (searchResult.programs.length > 0) {
                            currentProgram = searchResult.programs[0];
                            PlayProgram();
                        } else {
                            setProgramInfo();
                            PlayProgram();
                            getNextPrograms();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        showFailureDialog(Fail_Session_Single);
                    }
                });
    }

    /**
     * Wires the player's Previous and Next controls, builds the stream URL from currentProgram and
     * the held session, and hands over the subtitles and any start position. It then starts
     * playback and reports a play action. It runs at the end of the record check or of the program
     * info fetch, so currentProgram and GTV_SESSION are set by then.
     */
    private void playVideo() {
        LOG.i(TAG, "playVideo()" + " streamingType:" + streamingType);
        // A reply that arrives after the screen was closed starts no playback.
        if (isFinishing())
            return;

        // Previous and Next wrap around playList: with 3 items, Previous at index 0 goes to 2, and
        // Next at index 2 goes to 0. The player is stopped before playInList starts the next
        // session check.
        giraffePlayer.setOnControllerClickListener(new GiraffePlayer.OnControllerClick() {
            @Override
            public void OnClick(GiraffePlayer.EventType type) {
                LOG.i(TAG, "playVideo() OnClick()" + " playList.size():" + playList.size());
                switch (type) {
                    case Previous:
                        if (playList.size() > 0) {
                            giraffePlayer.stop();
                            if (currentProIndex - 1 < 0)
                                currentProIndex = playList.size() - 1;
                            else
                                currentProIndex--;
                            playInList(currentProIndex);
                        }

                        break;
                    case Next:
                        if (playList.size() > 0) {
                            giraffePlayer.stop();
                            if (currentProIndex + 1 > playList.size() - 1)
                                currentProIndex = 0;
                            else
                                currentProIndex++;
                            playInList(currentProIndex);
                        }

                        break;
                }
            }
        });


        LOG.i(TAG, "playVideo() currentProgram.isCastingNow:" + currentProgram.isCastingNow);
        String trVideoQuery = "";
        // Live streams are addressed by channel only (action m3u8live); any other type adds the
        // program's start and end time (action m3u8), so a recorded program needs its times set.
        if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE) {
            trVideoQuery = "gtvsession=" + ApiConstant.GTV_SESSION +
                    "&service_type=" + currentProgram.service_type +
                    "&action=m3u8live&tsid10=" + currentProgram.tsid10;

            giraffePlayer.setStreamingType(GiraffePlayer.STREAMING_TYPE_LIVE);
        } else {
            trVideoQuery = "gtvsession=" + ApiConstant.GTV_SESSION +
                    "&service_type=" + currentProgram.service_type +
                    "&starttime=" + currentProgram.starttime +
                    "&endtime=" + currentProgram.endtime +
                    "&action=m3u8&tsid10=" + currentProgram.tsid10;

            giraffePlayer.setStreamingType(streamingType);
        }

        String trVideoUrl = "https://" + ApiConstant.ACCESS_IP + "/gapi/v4/Program/?" + trVideoQuery;
        LOG.i(TAG, "playVideo() trVideoUrl:" + trVideoUrl);

        // Subtitles are handed over before play so the player has them from the start; the value
        // is null when the program has none.
        giraffePlayer.setSubtitle(makeSubtitles());
        LOG.i(TAG, "playVideo() subtitleSeekTime:" + subtitleSeekTime);
        // The intent's seek time is used on the first playback only; zeroing it keeps later list
        // items and reconnects from jumping to it. A saved resume position from setProgramInfo
        // reaches the player separately through seekTime.
        if (subtitleSeekTime > 0)
            giraffePlayer.setTime(subtitleSeekTime);
        subtitleSeekTime = 0;

        LOG.i(TAG, "playVideo() giraffePlayer.seekTime:" + giraffePlayer.seekTime);

        giraffePlayer.play(trVideoUrl);

        // The play action is sent as soon as playback is requested, without waiting for the stream
        // to start.
        registerActionPlay();
    }

    private GiraffeSubtitle[] makeSubtitles() {
        GiraffeSubtitle[] giraffeSubtitles = null;

        if (currentSubtitles != null) {
            // subtitles are handed to the player in reverse order
            giraffeSubtitles = new GiraffeSubtitle[currentSubtitles.length];
            int length = currentSubtitles.length;
            // For three subtitles a, b, c the player receives c, b, a, because index i reads entry
            // length - i - 1.
            for (int i = 0; i < giraffeSubtitles.length; i++)
                giraffeSubtitles[i] = new GiraffeSubtitle(currentSubtitles[length - i - 1].time, currentSubtitles[length - i - 1].text);
        }

        return giraffeSubtitles;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes are forwarded to the player after the activity's own handling.
        giraffePlayer.onConfigurationChanged(newConfig);
    }

    //player method
    void initPlayer() {
        giraffePlayer = new GiraffePlayer(this);
    }


    /**
     * The streaming type is worked out again for each item, because list items can be live or
     * recorded. currentProgram is set before the session check because the check plays
     * currentProgram when it completes. A live item gets its info refresh timer again.
     */
    private void playInList(int index) {
        //play in list
        streamingType = Utils.streamingTypeByTime(playList.get(index));
        LOG.i(TAG, "playInList() streamingType:" + streamingType);
        giraffePlayer.setStreamingType(streamingType);
        currentProgram = playList.get(index);
        if (streamingType == GiraffePlayer.STREAMING_TYPE_LIVE)
            delayedProgramInfoUpdate(Integer.valueOf(currentProgram.endtime), String.valueOf(currentProgram.tsid10));

        // The session check ends in checkAndPlayRecordedProgram for the new currentProgram, which
        // plays it and, if it is recorded, reloads nextPrograms and playList around it.
        checkGtvSession();

        getProgramReviews();
        // setProgramInfo shows the list item's own data at once; getProgramInfo may replace it
        // later with the server's fuller record.
        setProgramInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        LOG.i(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        LOG.i(TAG, "onStop()");

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LOG.i(TAG, "onDestroy()");

        // Releases the Foreground listener and the receiver added in onCreate, the info refresh
        // timer, the player and the resume notifier service, however the screen was closed.
        listenerBinding.unbind();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroacastReceiver);
        if (programInfoTimer != null)
            programInfoTimer.cancel();
        giraffePlayer.stop();
        giraffePlayer.onDestroy();
        stopResumeNotifierService();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //init method
    void Init() {
        // The player comes first because setProgramInfo, called further down, reads isPlaying and
        // may set seekTime on it.
        initPlayer(); //init player

        //program review list
        mScrollView = (NestedScrollView) findViewById(R.id.scrollview_pro_detail);
        mReviewArea = findViewById(R.id.lay_review_area);
        mReviewsRecView = (RecyclerView) findViewById(R.id.recview_reviews);
        mReviewsRecView.setHasFixedSize(true);
        // The adapter gets this same list; updateReviewsData refills it in place and notifies the
        // adapter.
        reviews = new ArrayList<>();
        mReviewsLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mReviewsRecView.setLayoutManager(mReviewsLayoutMgr);
        mReviewsAdapter = new ReviewRecyclerAdapter(reviews, mContext);
        mReviewsRecView.setAdapter(mReviewsAdapter);

        //next/recommended program list
        mNextProgramsRecView = (RecyclerView) findViewById(R.id.recview_next_program);
        mNextProgramsRecView.setHasFixedSize(true);
        mNextProLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mNextProgramsRecView.setLayoutManager(mNextProLayoutMgr);
        nextPrograms = new ArrayList<>();
        // The adapter is bound to nextPrograms, which checkAndUpdateRecordedPrograms refills.
        mNextProAdapter = new NextProgramRecAdapter(nextPrograms, true, mContext);
        mNextProgramsRecView.setAdapter(mNextProAdapter);

        playList = new ArrayList<>();

        // A tapped row at position p plays playList entry p + 1, because playList holds the
        // current program at index 0, ahead of the same programs in the same order as
        // nextPrograms.
        mNextProAdapter.setItemClickListener(new IMethodCaller() {
            @Override
            public void onNextItemClicked(int position) {
                LOG.i(TAG, "onNextItemClicked()");

                // The VOD position is reported while the player still has it, before stop resets
                // it.
                if (streamingType == GiraffePlayer.STREAMING_TYPE_VOD)
                    registerActionResume("onNextItemClicked()");

                giraffePlayer.stop();
                stopResumeNotifierService();

                playInList(position + 1);
            }
        });

        //other button listener
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    //program action dialog
                    case R.id.img_main_add_fav:
                        onActionButtonClicked();
                        break;
                    //post new review
                    case R.id.btn_review_post:
                        PostReview(false);
                        break;
                    //next/recommended program list switch
                    case R.id.btn_program_list:
                        OnProgramListBtnClicked();
                        break;
                    //add new review
                    case R.id.btn_add_review:
                        OnAddReviewBtnClicked();
                        break;
                }
            }
        };


        //first show review count
        txtReviewsShow = (TextView) findViewById(R.id.txt_reviews_show);
        // With no reviews a toast says so, but the review area is still toggled.
        txtReviewsShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviews.size() == 0) {
                    Toast.makeText(mContext, getResources().getString(R.string.activity_program_no_revision), Toast.LENGTH_SHORT).show();
                }

                OnReviewListBtnClicked();
            }
        });

        programListBtn = (ImageButton) findViewById(R.id.btn_program_list);
        programListBtn.setOnClickListener(buttonListener);

        addFavoriteBtn = (ImageButton) findViewById(R.id.img_main_add_fav);
        addFavoriteBtn.setOnClickListener(buttonListener);

        //animation
        initAnimation();

        setProgramInfo();

        add_reviewBtn = (ImageButton) findViewById(R.id.btn_add_review);
        add_reviewBtn.setOnClickListener(buttonListener);

        post_review = findViewById(R.id.view_post_review);

        //post view
        starBtns = new ImageView[5];
        // Maps the tapped star to its index in starImgviewID and rates it at 20 points per star:
        // the third star gives index 2, rateScore 60 and the label 3/5. Stars up to and including
        // the tapped one are drawn full and the rest empty.
        View.OnClickListener starListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value stays -1 only if the view matches no star id, which gives rateScore 0
                // and all stars empty.
                int starNum = -1;
                for (int i = 0; i < starBtns.length; i++) {
                    if (view.getId() == starImgviewID[i])
                        starNum = i;
                }
                rateScore = (starNum + 1) * 20;

                for (int i = 0; i < starBtns.length; i++) {
                    if (i <= starNum)
                        starBtns[i].setImageResource(R.drawable.rate_star_full);
                    else
                        starBtns[i].setImageResource(R.drawable.rate_star_empty);
                }

                TextView txtRate = (TextView) findViewById(R.id.txt_post_rates);
                txtRate.setText((rateScore / 20) + "/5");
            }
        };
        for (int i = 0; i < starBtns.length; i++) {
            starBtns[i] = (ImageView) findViewById(starImgviewID[i]);
            starBtns[i].setOnClickListener(starListener);
        }

        postReviewBtn = (Button) findViewById(R.id.btn_review_post);
        edit_Title = (EditText) findViewById(R.id.edit_review_title);
        edit_Text = (EditText) findViewById(R.id.edit_review_text);
        postReviewBtn.setOnClickListener(buttonListener);

        // The screen starts in Common, so back leaves the screen rather than closing the review
        // form.
        uiStatus = Status.Common;
    }

    private ImageButton addFavoriteBtn;

    /**
     * Both slide animations are loaded once and reused each time the review form or the scroll
     * view is shown.
     */
    private void initAnimation() {
        animShow = AnimationUtils.loadAnimation(this, R.anim.slide_view_show);
        animHide = AnimationUtils.loadAnimation(this, R.anim.slide_view_hide);
    }

    private void OnAddReviewBtnClicked() {
        ShowPostReview(true);
    }

    /**
     * Swaps the scroll view and the review form. True slides the form in and fades out the
     * details; false does the reverse and reloads the reviews so a new post appears. uiStatus
     * follows the visible view so back can close the form.
     */
    private void ShowPostReview(boolean showReiview) {
        //review area
        if (showReiview) {

            post_review.setVisibility(View.VISIBLE);

            post_review.startAnimation(animShow);

            //set anime
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);

            mScrollView.startAnimation(alphaAnimation);
            mScrollView.setVisibility(View.GONE);

            uiStatus = Status.PostReview;


        } else {

            mScrollView.setVisibility(View.VISIBLE);

            mScrollView.startAnimation(animShow);

            //set anime
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(500);

            post_review.startAnimation(alphaAnimation);
            post_review.setVisibility(View.GONE);

            uiStatus = Status.Common;

            getProgramReviews();
        }
    }

    /**
     * Animates only the Y scale, pivoting on the view's top edge, over 300 ms. A view being shown
     * is made VISIBLE when the animation starts, and a view being hidden is set GONE only after it
     * ends, so the collapse stays visible while it runs.
     */
    public void scaleView(final View v, float startScale, float endScale, final boolean show) {
        Animation anim = new ScaleAnimation(
                1f, 1f, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    v.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Plain toggle of the review area with no animation; setProgramInfo hides the area again
     * whenever the program changes.
     */
    private void OnReviewListBtnClicked() {
        if (mReviewArea.getVisibility() == View.VISIBLE) {
            mReviewArea.setVisibility(View.GONE);
        } else {
            mReviewArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button icon follows the list: see less while the list is expanded and see more while it
     * is collapsed.
     */
    private void OnProgramListBtnClicked() {
        if (mNextProgramsRecView.getVisibility() == View.VISIBLE) {
            scaleView(mNextProgramsRecView, 1f, 0f, false);
            programListBtn.setImageResource(R.drawable.see_more_btn);

        } else {
            scaleView(mNextProgramsRecView, 0f, 1f, true);
            programListBtn.setImageResource(R.drawable.see_less_btn);
        }
    }

    /**
     * Fills in the title, likes, channel, date, description and average-rating stars from
     * currentProgram. It runs on every program change, so it also hides a review area left open
     * for the previous program.
     */
    private void setProgramInfo() {
        LOG.i(TAG, "setProgramInfo()" + " currentProgram.current_position:" + currentProgram.current_position);
        LOG.i(TAG, "setProgramInfo()" + " giraffePlayer.isPlaying():" + giraffePlayer.isPlaying());

        //set basic info
        TextView txtMainTitle = (TextView) findViewById(R.id.txt_main_title);
        TextView txt_likes = (TextView) findViewById(R.id.txt_main_likes);
        TextView txtviewChannel = (TextView) findViewById(R.id.txt_agency);
        TextView txtviewDate = (TextView) findViewById(R.id.txt_date);
        TextView txtviewDesc = (TextView) findViewById(R.id.txt_description);

        txtMainTitle.setText(currentProgram.title);

        // A VOD program with a saved position hands that position to the player as seekTime, so
        // playback can start from it; live streams skip this.
        if (currentProgram.current_position > 0 && streamingType == GiraffePlayer.STREAMING_TYPE_VOD) {
            giraffePlayer.seekTime = currentProgram.current_position;
            LOG.i(TAG, "setProgramInfo()" + " seekTime set to:" + giraffePlayer.seekTime);
        }

        //setup rate stars
        ImageView[] mStar = new ImageView[5];
        // These are the read-only average-rating stars; this local shadows the review form's
        // starImgviewID field of the same name.
        int[] starImgviewID = new int[]{
                R.id.img_rate_star_1,
                R.id.img_rate_star_2,
                R.id.img_rate_star_3,
                R.id.img_rate_star_4,
                R.id.img_rate_star_5
        };
        for (int i = 0; i < mStar.length; i++) {
            mStar[i] = (ImageView) findViewById(starImgviewID[i]);
        }
        setRateStars(mStar, currentProgram.avg_rates);

        //set others
        txt_likes.setText(currentProgram.likes);
        txtviewChannel.setText(currentProgram.bcname);
        txtviewDesc.setText(currentProgram.description);
        txtviewDate.setText(currentProgram.broadcastDate);

        if (mReviewArea != null)
            mReviewArea.setVisibility(View.GONE);
        if (reviewListBtn != null)
            reviewListBtn.setImageResource(R.drawable.see_more_btn);
    }

    /**
     * Turns a 0–100 score into five stars of 20 points each. For 75, full is 3 and the remainder
     * 15 gives 0.75, so stars 0–2 are full and star 3 is half. For 70, the remainder 10 gives
     * exactly 0.5, which is not above 0.5, so star 3 stays empty.
     */
    private void setRateStars(ImageView[] stars, int scores) {
        int full = scores / 20;
        float lastScore = (float) (scores % 20) / 20;
        for (int i = 0; i < 5; i++) {
            if (i < full)
                stars[i].setImageResource(R.drawable.rate_star_full);
            else
                stars[i].setImageResource(R.drawable.rate_star_empty);
        }
        // At 100 all five stars are full and there is no next star; returning here keeps
        // stars[full] from indexing past the array.
        if (full == 5)
            return;

        if (lastScore > 0.5f)
            stars[full].setImageResource(R.drawable.rate_star_half);
        else
            stars[full].setImageResource(R.drawable.rate_star_empty);
    }

    /**
     * Back while not in portrait restores the player frame to 200 dp high, switches to portrait
     * and consumes the key, so onBackPressed does not run. Any other key, or back in portrait,
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && !isPortrait) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(200, this));
            fl_controller.setLayoutParams(params);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isPortrait = true;
            return true;

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports the VOD position first, while the player still has it. In Common state the player
     * gets its back handling, the activity finishes with a slide to the right, and the player is
     * stopped and released. In PostReview only the form closes. The resume notifier is stopped in
     * both cases.
     */
    @Override
    public void onBackPressed() {
        LOG.i(TAG, "onBackPressed()");

        if (streamingType == GiraffePlayer.STREAMING_TYPE_VOD)
            registerActionResume("onBackPressed()");

        if (uiStatus == Status.Common) {
            if (giraffePlayer != null) {
                giraffePlayer.onBackPressed();
            }
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);

            giraffePlayer.stop();
            giraffePlayer.onDestroy();
        } else if (uiStatus == Status.PostReview) {
            ShowPostReview(false);
        }

        stopResumeNotifierService();
    }

    private void updateReviewsData() {

        // The count is shown with a Japanese label and underlined, for example 3 reviews as 3レビュー,
        // and the reviews are then copied into the adapter's list in server order.
        txtReviewsShow.setText(reviewResult.reviews.length + "レビュー");
        txtReviewsShow.setPaintFlags(txtReviewsShow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        reviews.clear();
        for (int i = 0; i < reviewResult.reviews.length; i++) {
            ReviewInfo review = reviewResult.reviews[i];
            reviews.add(review);
        }
        mReviewsAdapter.notifyDataSetChanged();
    }

    private void updateNextPrograms() {
        nextPrograms.clear();
        for (int i = 0; i < nextProgramResult.programs.length; i++) {
            Program program = nextProgramResult.programs[i];
            nextPrograms.add(program);
        }
        mNextProAdapter.notifyDataSetChanged();
    }

    private void getProgramReviews() {
        // Loads the reviews of currentProgram; a failure leaves the previous list and count on
        // screen.
        ApiManager.getIxvitroApi().getProgramReviews("json", currentProgram.gtvid, "2", new ApiEventHandler<ApiResult>() {

            @Override
            public void onSuccess(ApiResult result) {
                reviewResult = (ReviewResult) result.data.get("review");
                updateReviewsData();
            }

            @Override
            public void onFailure(int errorCode, String message) {

            }
        });
    }

    private void getNextPrograms() {
        LOG.i(TAG, "getNextPrograms()");

        // Clearing the flag makes setLoadingProgress show the loading bar until the check callback,
        // or a failure, sets the flag again.
        next_flag = false;
        setLoadingProgress();

        // Fetches recommended programs for the area code; they are shown only after the record
        // check has kept the recorded ones.
        ApiManager.getIxvitroApi().getNextPrograms("json", currentProgram.gtvid, ApiConstant.AREA_CODE, new ApiEventHandler<ApiResult>() {

            @Override
            public void onSuccess(ApiResult result) {
                nextProgramResult = (SearchResult) result.data.get("programs");

                checkAndUpdateRecordedPrograms(nextProgramResult.programs);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                next_flag = true;
                setLoadingProgress();
            }
        });
    }

    private void registerActionPlay() {
        LOG.i(TAG, "registerActionPlay()");

        // Reports that currentProgram started playing, keyed by its gtvid.
        registerAction("play", currentProgram.gtvid);
    }

    /**
     * Reports the player position as gtvid:position; for example, program abc at 125000 is sent as
     * abc:125000. A position of 0 or less sends nothing, so nothing is reported before playback
     * has advanced.
     */
    private void registerActionResume(String calledFrom) {
        LOG.i(TAG, "registerActionResume()" + " calledFrom:" + calledFrom);
        int currentPosition = giraffePlayer.getCurrentPosition();
        if (currentPosition > 0) {
            LOG.i(TAG, "registerActionResume() Sending current position");
            registerAction("resume", currentProgram.gtvid + ":" + currentPosition);
        }
    }

    /**
     * Fire and forget: both outcomes are only logged, and callers continue without waiting for
     * them.
     */
    private void registerAction(String action, String data) {
        LOG.i(TAG, "registerAction()" + " action:" + action + " data:" + data);

        ApiManager.getIxvitroApi().registerAction("json", action, data, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "registerAction() onSuccess()");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                LOG.i(TAG, "registerAction() onFailure()");
            }
        });
    }

    /**
     * Asks which of the requested programs are recorded and rebuilds nextPrograms and playList
     * from those with result 1. A missing or wrongly sized answer shows the failure dialog and
     * leaves both lists unchanged. Entries follow the order of the check answer: for requests A,
     * B, C answered B=1, A=0, C=1, nextPrograms becomes B, C and playList becomes current, B, C.
     */
    private void checkAndUpdateRecordedPrograms(final Program[] requstPrograms) {
        ApiManager.getIxvitroApi().multiProgramAction("check", requstPrograms, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                final CheckResult checkResult = (CheckResult) result.data.get("check");
                //check data --> clean --> add : track result
                if (checkResult.data == null || checkResult.data.length != requstPrograms.length) {
                    showFailureDialog(Fail_RecordCheck_Multi);
                    return;
                }

                nextPrograms.clear();

                playList.clear();
                // The current program sits at index 0 so Previous and Next can return to it and
                // list rows map to index + 1.
                playList.add(currentProgram);
                for (int i = 0; i < checkResult.data.length; i++) {
                    CheckInfo info = checkResult.data[i];
                    if (info.result != 1)
                        continue;
                    // Matching is by gtvid, so two requested programs with the same gtvid are both
                    // added for one answer.
                    for (int j = 0; j < requstPrograms.length; j++) {
                        Program temp = requstPrograms[j];
                        if (info.gtvid.equals(temp.gtvid)) {
                            nextPrograms.add(temp);

                            //for play list adding
                            playList.add(temp);
                        }
                    }
                }
                // The loading bar is hidden only once the lists are rebuilt.
                next_flag = true;
                mNextProAdapter.notifyDataSetChanged();
                setLoadingProgress();

            }

            // A failed check counts as a lost connection: the loading bar is hidden, and the app
            // goes to AppConfigActivity with the failure connect type and closes this screen.
            @Override
            public void onFailure(int errorCode, String message) {
                next_flag = true;
                setLoadingProgress();

                ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
                Intent intent = AppConfigActivity.newInstance(mContext);
                Bundle bundle = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(intent, bundle);
                finish();
            }
        });
    }

    /**
     * Validates and sends the review form with the star score in rateScore, which stays 0 if no
     * star was tapped. The title must be 5 to 80 characters and the text 20 to 1600; anything else
     * shows a toast and sends nothing. With isDefault true both strings are empty, so the title
     * check stops the post.
     */
    private void PostReview(boolean isDefault) {
        String title, text;

        if (isDefault) {
            title = "";
            text = "";
        } else {
            title = edit_Title.getText().toString();
            text = edit_Text.getText().toString();
        }

        if ((title.length() < 5 || title.length() > 80)) {
            Toast.makeText(mContext, getResources().getString(R.string.activity_program_enter_title_correctly), Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.length() < 20 || text.length() > 1600) {
            Toast.makeText(mContext, getResources().getString(R.string.activity_program_enter_text_correctly), Toast.LENGTH_SHORT).show();
            return;
        }


        ApiManager.getIxvitroApi().postReview("json", currentProgram.gtvid, title, text, rateScore, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                postReviewResult = (PostReviewResult) result.data.get("post_review");

                // already_reviewed gets its own toast, and any other status counts as a successful
                // post. Either way the form closes and the reviews reload.
                if (postReviewResult.status.equals("already_reviewed")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_program_already_posted), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_program_successful_submit), Toast.LENGTH_LONG).show();
                }

                ShowPostReview(false);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // On failure the form stays open, so the typed title and text remain.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_program_post_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFailureDialog(int failure) {
        // A failure that arrives after the screen was closed has no window to show in.
        if (isFinishing())
            return;
        AlertDialog.Builder sFailureDialog = new AlertDialog.Builder(this);
        final View sVFailureView = getLayoutInflater().inflate(R.layout.layout_connect_failure, null);

        final Button sBtnReconnect = (Button) sVFailureView.findViewById(R.id.btn_reconnect);
        final Button sBtnOffline = (Button) sVFailureView.findViewById(R.id.btn_offline);
        TextView sTxtFailure_info = (TextView) sVFailureView.findViewById(R.id.txt_login_error);
        TextView sTxtFailure_help = (TextView) sVFailureView.findViewById(R.id.txt_login_fail_help);

        sTxtFailure_info.setText("(" + getString(R.string.msg_session_error) + ")");
        Log.i(getClass().getSimpleName(), "--== MSG_SESSION_FAILURE 04 ==--");

        sFailureDialog.setTitle(R.string.error_configuration);
        sFailureDialog.setView(sVFailureView);

        // The dialog is created before the listener so the listener can dismiss it.
        final AlertDialog alertdialog = sFailureDialog.create();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_reconnect:
                        // Reconnect restarts the whole chain from the session check for
                        // currentProgram.
                        checkGtvSession();
                        alertdialog.dismiss();
                        break;
                    case R.id.btn_offline:
                        // Going offline sets connect type 4, closes the dialog and returns to
                        // MainActivity.
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_OFFLINE;
                        alertdialog.dismiss();
                        finish();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.txt_login_fail_help:
                        // The help text opens Constant.URL_LOGIN_FAIL_HELP with an ACTION_VIEW
                        // intent.
                        Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.URL_LOGIN_FAIL_HELP));
                        startActivity(help);
                        break;
                }
            }
        };
        sBtnReconnect.setOnClickListener(onClickListener);
        sBtnOffline.setOnClickListener(onClickListener);
        sTxtFailure_help.setOnClickListener(onClickListener);

        alertdialog.show();
    }

    //session management
    private void getGtvSession() {
        // Logs in with ApiConstant.GID and ApiConstant.PWD to get a new session. It saves the
        // session both in the PreferInfo preferences and in ApiConstant.GTV_SESSION, where
        // playVideo reads it for the stream URL, and then continues to the record check. A failure
        // shows the session failure dialog.
        LOG.i(TAG, "getGtvSession()");

        ApiManager.getIxvitroApi().getGtvSession(ApiConstant.GID, ApiConstant.PWD,
                new ApiEventHandler<ApiResult>() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        GtvSessionResult gtvSessionResult = (GtvSessionResult) result.data.get("gtvsession");
                        SharedPreferences prefs = getSharedPreferences("PreferInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The key is the string resource's text. Any reader of this preference
                        // must build the key the same way.
                        editor.putString(getString(R.string.sf_key_gtvsession), gtvSessionResult.gtvsession);
                        // commit writes the preference synchronously before the session is used.
                        editor.commit();
                        ApiConstant.GTV_SESSION = gtvSessionResult.gtvsession;

                        checkAndPlayRecordedProgram(currentProgram);
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        showFailureDialog(Fail_Session_Single);
                    }
                });
    }

    private void checkGtvSession() {
        // Every successful path ends in checkAndPlayRecordedProgram for currentProgram: directly
        // when the held session is still valid, or through getGtvSession when GTV_SESSION is the
        // -1 marker or the server reports it unavailable.
        LOG.i(TAG, "checkGtvSession()");
        if (ApiConstant.GTV_SESSION == "-1") {
            getGtvSession();
        } else {
            ApiManager.getIxvitroApi().checkGtvSession(ApiConstant.GID, ApiConstant.GTV_SESSION,
                    new ApiEventHandler<ApiResult>() {
                        @Override
                        public void onSuccess(ApiResult result) {
                            boolean session_available = true;
                            GtvSessionResult gtvSessionResult = (GtvSessionResult) result.data.get("gtvsession");
                            // The flag keeps the record check from running twice, since
                            // getGtvSession runs it itself once the new session is in.
                            if (gtvSessionResult.session_available == false) {
                                session_available = false;
                                getGtvSession();
                            }

                            if (session_available) {
                                checkAndPlayRecordedProgram(currentProgram);
                            }

                        }

                        @Override
                        public void onFailure(int errorCode, String message) {
                            showFailureDialog(Fail_Session_Single);
                        }
                    });
        }
    }

    /**
     * Uses the check action of programActionUnfavorite with the program's times and channel ids,
     * and reads only the first answer. A recorded program gets its full info, which then plays,
     * plus the follow-up list. Otherwise the stream is still requested, the player shows a
     * not-recorded status, protect and download are blocked, and the loading bar is hidden since
     * no list is loaded. A failed request sends the app to AppConfigActivity.
     */
    private void checkAndPlayRecordedProgram(final Program program) {
        LOG.i(TAG, "checkAndPlayRecordedProgram()");
        ApiManager.getIxvitroApi().programActionUnfavorite("check", program.starttime, program.endtime,
                program.tsid10, program.tsid16, program.service_type, new ApiEventHandler() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        final CheckResult checkResult = (CheckResult) result.data.get("check");

                        if (checkResult.data[0].result == 1) {
                            //recorded
                            programIsNotRecorded = false;
                            getProgramInfo();
                            getNextPrograms();
                        } else {
                            //not recorded
                            playVideo();
                            LOG.i(TAG, "checkAndPlayRecordedProgram() onSuccess() not recorded!!!");
                            programIsNotRecorded = true;
                            giraffePlayer.setPlayerStatus(getResources().getString(R.string.activity_program_not_recorded_on_gtv_device));
                            next_flag = true;
                            setLoadingProgress();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
                        Intent intent = AppConfigActivity.newInstance(mContext);
                        Bundle bundle = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                        startActivity(intent, bundle);
                        finish();
                    }
                });
    }

    //display program info
    private void getProgramInfo() {
        // Replaces currentProgram with the server's full record and copies its subtitles, then
        // shows and plays it.
        ApiManager.getIxvitroApi().getProgramInfo("json", currentProgram.gtvid, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                receivedInfoResult = (ProgramInfoResult) result.data.get("program");

                if (receivedInfoResult.program.subtitles.length > 0) {
                    currentSubtitles = new Subtitle[receivedInfoResult.program.subtitles.length];
                    for (int i = 0; i < currentSubtitles.length; i++)
                        currentSubtitles[i] = receivedInfoResult.program.subtitles[i];
                } else {
                    currentSubtitles = null;
                }

                // isCastingNow is carried over because the fetched record replaces the object that
                // held it.
                boolean isCastingNow = currentProgram.isCastingNow;
                currentProgram = receivedInfoResult.program;
                currentProgram.isCastingNow = isCastingNow;

                // setProgramInfo runs before playVideo because it moves a saved VOD position into
                // the player's seekTime, so the position is in place before play is called.
                setProgramInfo();
                playVideo();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                showFailureDialog(Fail_Session_Single);
            }
        });
    }

    //program action dialog: protect/unprotect and download
    private void onActionButtonClicked() {
        // Opens a dialog whose protect button toggles the program's favorite flag and whose
        // download button queues the program; both are refused with a toast for a program that is
        // not recorded. The dialog closes after either button.
        LOG.i(TAG, "onActionButtonClicked()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.layout_program_action, null);
        Button btnAction_protect = (Button) layout.findViewById(R.id.btn_action_protect);
        Button btnAction_download = (Button) layout.findViewById(R.id.btn_action_download);
        if (currentProgram.favorite == 1)
            btnAction_protect.setText(R.string.disprotect);
        else
            btnAction_protect.setText(R.string.protect);

        builder.setTitle(Html.fromHtml("<font color='#000000'>" + currentProgram.title + "</font>"));
        builder.setView(layout);

        final AlertDialog dialog = builder.create();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_action_protect:
                        if (programIsNotRecorded) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_program_protection_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            LOG.i(TAG, "currentProgram.enddate:" + currentProgram.enddate);
                            LOG.i(TAG, "currentProgram.endtime:" + currentProgram.endtime);
                            // A program whose end time, in epoch seconds, is still ahead is
                            // protected through programActionFavoriteServer with the stored
                            // regKeyHex but unprotected on the GTV terminal; once it has ended,
                            // both directions go to the terminal.
                            if (Integer.valueOf(currentProgram.endtime) > Utils.getEpochInt(0)) {
                                LOG.i(TAG, "..::CALLING FAVORITE IN SERVER::..");
                                if (currentProgram.favorite == 1) {
                                    programActionFavoriteGtvTerminal("unfavorite");
                                } else {
                                    SharedPreferences prefs = getSharedPreferences("PreferInfo", MODE_PRIVATE);
                                    String regKeyHex = prefs.getString(getString(R.string.sf_key_regkey_hex), "");
                                    programActionFavoriteServer(regKeyHex);
                                }
                            } else {
                                LOG.i(TAG, "..::CALLING FAVORITE IN GTV TERMINAL::..");
                                String actino_type = "";
                                if (currentProgram.favorite == 1)
                                    actino_type = "unfavorite";
                                else
                                    actino_type = "favorite";
                                programActionFavoriteGtvTerminal(actino_type);
                            }
                        }
                        break;
                    case R.id.btn_action_download:
                        if (programIsNotRecorded) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_download_failed), Toast.LENGTH_SHORT).show();
                        } else {
                            startDownload(currentProgram);
                        }
                        break;
                }
                dialog.dismiss();
            }
        };
        btnAction_protect.setOnClickListener(onClickListener);
        btnAction_download.setOnClickListener(onClickListener);

        dialog.show();
    }

    /**
     * Refuses a program already in the downloads; otherwise it records the program in the database
     * and then starts DownloadIntentService with the same program.
     */
    private void startDownload(Program program) {
        boolean exists = DownloadsFragment.checkExistInDownloads(mContext, program);
        if (exists) {
            Toast.makeText(mContext, getResources().getString(R.string.activity_program_already_downloaded), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(mContext, "「" + program.title + "」" + mContext.getString(R.string.download_video_started), Toast.LENGTH_LONG).show();
        DBHelper db = new DBHelper(mContext);
        db.addProgram(program);
        Intent intent = new Intent(mContext, DownloadIntentService.class);
        intent.putExtra("program_info", program);
        startService(intent);

        LOG.i("DownService", "download service start! program gtvid is " + program.gtvid);
    }

    //protect/favorite on GTV terminal
    private void programActionFavoriteGtvTerminal(final String action) {
        // Sends favorite or unfavorite to the terminal and reads the first answer. Result 1
        // updates currentProgram.favorite, which sets the protect button's label the next time the
        // dialog opens, and broadcasts Protect_success. A request failure counts as a lost
        // connection and moves to AppConfigActivity.
        ApiManager.getIxvitroApi().programActionUnfavorite(action, currentProgram.starttime,
                currentProgram.endtime, currentProgram.tsid10,
                currentProgram.tsid16, currentProgram.service_type, new ApiEventHandler() {

                    @Override
                    public void onSuccess(ApiResult result) {
                        //Get Status
                        final CheckResult checkResult = (CheckResult) result.data.get("check");

                        if (checkResult.data[0].result == 1) {
                            //protect success
                            if (action.equals("favorite")) {
                                Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                                currentProgram.favorite = 1;
                            } else {
                                Toast.makeText(mContext, R.string.disprotect_success, Toast.LENGTH_SHORT).show();
                                currentProgram.favorite = 0;
                            }
                            publishProtectSuccess();
                        } else {
                            //protect failure
                            Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        //error notification and redirect to appconfig
                        Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                        ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
                        Intent intent = AppConfigActivity.newInstance(mContext);
                        Bundle bundle = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                        startActivity(intent, bundle);

                        finish();
                    }
                });
    }

    //protect/favorite on server
    private void programActionFavoriteServer(final String regKeyHex) {
        // Only ever protects: status 1 sets favorite to 1 and broadcasts success, and any other
        // status shows the failure toast. A request failure leads to AppConfigActivity, as on the
        // terminal path.
        ApiManager.getIxvitroApi().programActionFavorite(regKeyHex, currentProgram.gtvid, new ApiEventHandler<ApiResult>() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "programActionFavoriteServer() ApiEventHandler() onSuccess()" + " result.status:" + result.getDataString("status"));
                FavoriteServerResult favoriteServerResult = (FavoriteServerResult) result.data.get("favoriteServerResult");

                if (favoriteServerResult.status.equals("1")) {
                    Toast.makeText(mContext, R.string.protect_success, Toast.LENGTH_SHORT).show();
                    currentProgram.favorite = 1;
                    publishProtectSuccess();
                } else {
                    //protect failure
                    Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Toast.makeText(mContext, R.string.protect_failure, Toast.LENGTH_SHORT).show();
                ApiConstant.CURRENT_CONNECT_TYPE = ApiConstant.CONNECT_TYPE_CONNECT_FAILURE;
                Intent intent = AppConfigActivity.newInstance(mContext);
                Bundle bundle = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_in_from_right, R.anim.slide_out_to_left).toBundle();
                startActivity(intent, bundle);

                finish();
            }
        });
    }

    private void startResumeNotifierService() {
        LOG.i(TAG, "startResumeNotifierService()");
        // Paired with stopResumeNotifierService; each call sends a start request to
        // ResumeNotifierService.
        Intent intent = new Intent(ProgramActivity.this, ResumeNotifierService.class);
        startService(intent);
    }

    private void stopResumeNotifierService() {
        LOG.i(TAG, "stopResumeNotifierService()");
        // stopService on a service that is not running has no effect, so the back, item-click and
        // destroy paths can all call this.
        Intent intent = new Intent(ProgramActivity.this, ResumeNotifierService.class);
        stopService(intent);
    }

    @Override
    public void onBecameForeground() {
        // Only logged; this screen takes no action on foreground or background changes.
        LOG.i(TAG, "onBecameForeground()");
    }

    @Override
    public void onBecameBackground() {
    }
}
