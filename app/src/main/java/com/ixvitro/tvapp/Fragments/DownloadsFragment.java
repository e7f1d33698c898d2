/*
 * Shows the list of downloaded and downloading programs held in programs, and keeps it in step
 * with the local database, the download service's local broadcasts and the user's delete and sort
 * actions. onCreate opens the DBHelper and registers a receiver for six actions, and onDestroy
 * unregisters it. onCreateView fills programs from the database, builds the adapter and wires the
 * buttons. Each change to programs, whether from a broadcast, a database merge, a delete or a
 * sort, is followed by notifyDataSetChanged. Ids of failed downloads are kept in failedGtvidList
 * so that later start broadcasts for them do not re-add them.
 */
package com.ixvitro.tvapp.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvitro.tvapp.Adapters.FavoriteProgramRecAdapter;
import com.ixvitro.tvapp.Comparators.DateAscending;
import com.ixvitro.tvapp.Comparators.DateDescending;
import com.ixvitro.tvapp.Comparators.LikeOrder;
import com.ixvitro.tvapp.Comparators.RateOrder;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.Data.Results.NotificationResult;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.Service.DownloadIntentService;
import com.ixvitro.tvapp.utils.LOG;
import com.ixvitro.tvapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DownloadsFragment extends PageFragment {
  private ArrayList<Program> programs = new ArrayList<>();
  /**
   * Ids are appended by both failure broadcasts, and nothing here removes them. For the fragment's
   * lifetime, a Download_Start for one of these ids changes programs only through the database
   * merge.
   */
  private ArrayList<String> failedGtvidList = new ArrayList<>();

  private ImageButton date_setting_btn, sort_setting_btn;

  private RecyclerView mProgramRecView;
  private RecyclerView.LayoutManager mProgramLayoutMgr;
  private FavoriteProgramRecAdapter mProgramAdapter;

  private TextView notificationView;
  private NotificationResult notifications;

  private DBHelper dbHelper;
  private BroadcastReceiver broadcastReceiver;

  /**
   * Public action name that other code can send through LocalBroadcastManager to have a program
   * dropped from this list.
   */
  public static String NOTIFICATION_PROGRAM_DELETED = "program_deleted";
  private static String TAG = "DownloadsFragment";

  /**
   * Callback handed to the adapter; position is an index into programs as the adapter sees it at
   * click time.
   */
  public interface IMethodCaller {
    void onDeleteBtnClicked(int position);
  }

  public DownloadsFragment() {

  }

  /**
   * Builds the fragment with an empty argument bundle.
   */
  public static DownloadsFragment newInstance() {
    LOG.i(TAG, "newInstance()");
    Bundle args = new Bundle();
    DownloadsFragment fragment = new DownloadsFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Merges in database rows not yet listed, re-sorts by date ascending, then redraws. The adapter
   * must already exist, which means after onCreateView, or the final notify throws a
   * NullPointerException.
   */
  public void refreshProgramList(String calledFrom){
    LOG.i(TAG,"refreshProgramList()");
    addDownloadList("DownloadsFragment refreshProgramList() calledFrom:" + calledFrom);
    mProgramAdapter.notifyDataSetChanged();
    LOG.i(TAG,"refreshProgramList() post mProgramAdapter.notifyDataSetChanged();");
  }

  /**
   * Static so that callers without this fragment can ask too; each call builds its own DBHelper
   * and looks the program up by its gtvid.
   */
  public static boolean checkExistInDownloads(Context context, Program program){
    boolean exists = new DBHelper(context).checkProgramExist(program.gtvid);
    LOG.i(TAG,"checkExistInDownloads() exists:" + exists);
    return exists;
  }

  /**
   * Linear scan that returns the first index whose gtvid equals the given one, or -1. Every listed
   * program needs a non-null gtvid, since equals is called on it.
   */
  private int getIndexFromGtvid(String gtvid){
    LOG.i(TAG, "DownloadsFragment getIndexFromGtvid() gtvid:" + gtvid);
    for(int i = 0; i < programs.size(); i++){
      LOG.i(TAG, "DownloadsFragment getIndexFromGtvid() programs.get(" + i + ").gtvid:" + programs.get(i).gtvid + " " + gtvid);
      if(programs.get(i).gtvid.equals(gtvid)){
        return i;
      }
    }
    return -1;
  }

  @Override
  public void setCurrentActionProgram(Program currentActionProgram) {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOG.i(TAG,"onCreate()");
    dbHelper = new DBHelper(getContext());

    // The receiver runs from onCreate until onDestroy, which outlasts the view, and each delivery
    // ends with notifyDataSetChanged on mProgramAdapter.
    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Program resultPro = (Program)intent.getSerializableExtra("program_info");
        String action = intent.getAction();
        LOG.i(TAG,"onCreate() broadcastReceiver onReceive() action:" + action);

        if ("Download_Start".equals(action)) {
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_START");
          // The database merge runs first, so a program already saved there is found by
          // getIndexFromGtvid below and replaced instead of being listed twice.
          refreshProgramList("oncreate() onReceive() line:" + new Throwable().getStackTrace()[0].getLineNumber());
          resultPro.hasBeenDownloaded = true;

          if(!checkFailedGtvid(resultPro.gtvid)) {
            // 既にダウンロードリストに存在する場合、一旦消去してから新たに追加
            int localIndex = getIndexFromGtvid(resultPro.gtvid);
            LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_START localIndex:" + localIndex);
            LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_START programs.size():" + programs.size());
            // Replacing at the same index keeps the sorted position while swapping in the
            // broadcast's object, whose hasBeenDownloaded was just set to true. A program not yet
            // listed goes to the top, outside the date order until the next merge re-sorts.
            if (localIndex != -1) {
              LOG.i(TAG, "programs.remove(" + localIndex + ")");
              programs.remove(localIndex);
              programs.add(localIndex, resultPro);
              mProgramAdapter.notifyDataSetChanged();
            } else {
              LOG.i(TAG, "programs.add(0) without removing");
              programs.add(0, resultPro);
            }
          }
        } else if ("Download_End".equals(action)) {
          // A missing result extra counts as RESULT_FAILURE. Only RESULT_SUCCESS is acted on, and
          // any other value goes straight to the final redraw.
          int end_result = intent.getIntExtra("result", DownloadIntentService.RESULT_FAILURE);
          if(end_result == DownloadIntentService.RESULT_SUCCESS) {  //ダウンロード完了時
            // On success the user sees a toast with the title, hasBeenDownloaded is cleared on the
            // broadcast's object, and the database row is marked downloaded by gtvid.
            Toast.makeText(context, "「" + resultPro.title + "」" + getResources().getString(R.string.download_video_finished), Toast.LENGTH_LONG).show();
            resultPro.hasBeenDownloaded = false;
            dbHelper.updateProgramToDownloadedState(resultPro.gtvid);
            LOG.i(TAG, "BroadcastReceiver onReceive(): DOWNLOAD Succesful!");
          }
        } else if ("Download_Failure".equals(action)) {  //NOTIFICATION_FAILED判定は既にdownload失敗した判定なので、resultProのHasBeenDownloadedはfalseと判定する
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED");

          // The id is recorded so that a later Download_Start for the same program does not add it
          // back to the list.
          failedGtvidList.add(resultPro.gtvid);

          Toast.makeText(context,
                  "「" + resultPro.title + "」" + getResources().getString(R.string.toast_download_failed),
                  Toast.LENGTH_LONG).show();
          resultPro.hasBeenDownloaded = false;

          //カレントのプログラムリストから削除
          for(int i = 0; i < programs.size(); i++){
            // Only the in-memory list changes here; the database row is not touched by this
            // branch.
            if(resultPro.gtvid.equals(programs.get(i).gtvid)) {
              programs.remove(i);
              LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED program item removed");
            }
          }
        } else if ("Download_failure_program_not_recorded".equals(action)){
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED resultPro.gtvid:" + resultPro.gtvid);
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED resultPro.title:" + resultPro.title);
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED programs.size():" + programs.size());

          // Handled the same way as Download_Failure, but the toast says the program was never
          // recorded.
          failedGtvidList.add(resultPro.gtvid);

          Toast.makeText(context,
                  "「" + resultPro.title + "」" + getResources().getString(R.string.download_video_failed_due_to_not_recorded_program),
                  Toast.LENGTH_LONG).show();
          resultPro.hasBeenDownloaded = false;

          //カレントのプログラムリストから削除
          for(int i = 0; i < programs.size(); i++){
            if(resultPro.gtvid.equals(programs.get(i).gtvid)) {
              programs.remove(i);
              LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED program item removed");
            }
          }

        } else if ("Progress_Update".equals(action)) {
          // The percentage is stored on the broadcast's object. A missing extra yields the
          // RESULT_FAILURE constant instead of a percentage.
          resultPro.progressPercentage = intent.getIntExtra("progress_percentage", DownloadIntentService.RESULT_FAILURE);
        } else if (NOTIFICATION_PROGRAM_DELETED.equals(action)) {
          LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_PROGRAM_DELETED");
          //カレントのプログラムリストから削除
          for(int i = 0; i < programs.size(); i++){
            // A program deleted elsewhere is dropped from the in-memory list only; the database
            // and the files are left as they are here.
            if(resultPro.gtvid.equals(programs.get(i).gtvid)) {
              programs.remove(i);
              LOG.i(TAG,"onCreate() broadcastReceiver onReceive() NOTIFICATION_PROGRAM_DELETED program item removed");
            }
          }
        }

        //Downloads用のアダプター更新
        mProgramAdapter.notifyDataSetChanged();
      }
    };

    LOG.i(TAG,"DOWNLOAD broadcastReceiver created");

    // These actions must match the strings tested in onReceive, because an action left out of the
    // filter is never delivered.
    IntentFilter filter = new IntentFilter();
    filter.addAction("Download_Start");
    filter.addAction("Download_End");
    filter.addAction("Download_Failure");
    filter.addAction("Download_failure_program_not_recorded");
    filter.addAction("Progress_Update");
    filter.addAction(NOTIFICATION_PROGRAM_DELETED);

    // Registered with the activity's LocalBroadcastManager, so only broadcasts sent within this
    // process arrive; onDestroy must unregister this same receiver.
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    LOG.i(TAG,"DOWNLOAD broadcastReceiver registered");
  }

  /**
   * Returns true when either failure broadcast has recorded the gtvid. It is a linear scan with
   * String.equals, so a null argument gives false.
   */
  private boolean checkFailedGtvid(String gtvid) {
    for (int i = 0; i < failedGtvidList.size(); i++){
      if(failedGtvidList.get(i).equals(gtvid)){
        return true;
      }
    }
    return false;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    //downloadのbroadcastreceiver解除
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    LOG.i(TAG,"onDestroy() DOWNLOAD broadcastReceiver unregistered");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_page_downloads, container, false);

    mProgramRecView = (RecyclerView) view.findViewById(R.id.rec_downloading_programs);
    mProgramRecView.setHasFixedSize(true);

    // １列表示
    mProgramLayoutMgr = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
    mProgramRecView.setLayoutManager(mProgramLayoutMgr);
    // This fills programs before the adapter exists. sortByOrder then throws on the null adapter
    // after sorting, and addDownloadList swallows that, so the list is already ordered when the
    // adapter is built.
    addDownloadList("onCreateView() line:" + new Throwable().getStackTrace()[0].getLineNumber());
    LOG.i(TAG,"onCreateView() Downloads Database read! size = " + programs.size());
    // The adapter is given programs, and later changes to programs are followed by
    // notifyDataSetChanged on this adapter.
    mProgramAdapter = new FavoriteProgramRecAdapter(programs, getContext(), false);
    mProgramRecView.setAdapter(mProgramAdapter);

    mProgramAdapter.setDeleteClickEventListener(new IMethodCaller() {
      @Override
      public void onDeleteBtnClicked(int position) {
        // The delete button only starts the confirmation flow; nothing is removed until the
        // dialog's OK is pressed.
        deleteSelectedProgram(position);
      }
    });

    notificationView = (TextView) view.findViewById(R.id.txt_notification);
    notificationView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the first notification's link with ACTION_VIEW, and does nothing while
        // notifications is null or holds no entries.
        if(notifications != null && notifications.infolist.length > 0){  //お知らせ一覧に記事があるなら
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notifications.infolist[0].linkUrl));
          startActivity(intent);
        }
      }
    });

    // One listener serves both buttons and picks the popup menu by the clicked view's id.
    View.OnClickListener settingClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.btn_date_setting:
            showDateSettingMenu(v);
            break;
          case R.id.btn_sort_setting:
            showSortSettingMenu(v);
            break;
        }
      }
    };

    date_setting_btn = (ImageButton) view.findViewById(R.id.btn_date_setting);
    date_setting_btn.setOnClickListener(settingClickListener);

    sort_setting_btn = (ImageButton) view.findViewById(R.id.btn_sort_setting);
    sort_setting_btn.setOnClickListener(settingClickListener);

    setNotificationView(view, 1);
    return view;
  }

  private void deleteSelectedProgram(final int position){
    LOG.i(TAG,"deleteSelectedProgram(" + position + ")");
    // The gtvid is read now, so an out-of-range position throws before any dialog is shown.
    final String gtvid = programs.get(position).gtvid;
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        // The gtvid is read when the dialog opens, and its entry is looked up again when OK is
        // pressed, since a download broadcast may have added, removed or re-sorted entries meanwhile.
        dbHelper.deleteProgram(gtvid);
        int index = getIndexFromGtvid(gtvid);
        if (index != -1) programs.remove(index);
        // Steps run in this order: database row, in-memory entry, files, then redraw. The files
        // are deleted even when the entry was no longer in the list.
        deleteProgramFile(gtvid);  //ファイル削除

        mProgramAdapter.notifyDataSetChanged();
        LOG.i(TAG,"deleteSelectedProgram() post mProgramAdapter.notifyDataSetChanged(); programs.size():" + programs.size());
      }
    };

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    };

    // Nothing is deleted unless OK is pressed; cancel only dismisses the dialog.
    Utils.showAlertDialog(getContext(), getString(R.string.ok), getString(R.string.msg_sure_delete), R.string.ok, okListener, false, R.string.cancel, cancelListener);
  }

  /**
   * The reference is the program's gtvid, used as a file name. Both that file and its .m3u8
   * companion are removed from the same folder, and a missing file or a failed delete only skips
   * the log line.
   */
  private void deleteProgramFile(String reference){
    File dirFile = new File("/sdcard/IxvitroDownloads");  //ダウンロードファイルを格納するためのフォルダ
    // Creates the folder if it is absent. The boolean result is not checked, and an existing
    // folder is left as it is.
    dirFile.mkdir();
    File file = new File(dirFile, reference);
    if (file.exists()) {
      if(file.delete()) {
        LOG.i(TAG, reference + " deleted.");
      }
    }

    String m3u8Reference = reference + ".m3u8";
    File m3u8File = new File(dirFile, m3u8Reference);
    if (m3u8File.exists()) {
      if(m3u8File.delete()) {
        LOG.i(TAG, m3u8Reference + " deleted.");
      }
    }
  }

  /**
   * Merges database programs into programs by gtvid, never replacing or removing existing entries,
   * then sorts by date ascending. For example, if programs holds A and B and the database returns
   * B and C, only C is appended, and the three are then sorted by date.
   */
  private void addDownloadList(String calledFrom){
    LOG.i(TAG,"addDownloadList calledFrom:" + calledFrom);
    ArrayList<Program> localPrograms = new ArrayList<>();
    // A failing database read is swallowed and leaves localPrograms empty, so only the sort runs.
    try {
      String logPrefix = "DownloadsFragment addDownloadList() line:" +
              new Throwable().getStackTrace()[0].getLineNumber();
      localPrograms = dbHelper.getPrograms(logPrefix);
      LOG.i(TAG, "DownloadsFragment addDownloadList() localPrograms.size():" + localPrograms.size());
    } catch (Exception e){
      // do nothing.
    }

    for(int i = 0; i < localPrograms.size(); i++){
      // Once the first row is added, later rows also go through this check, so a gtvid repeated
      // within the database result is listed only once.
      if(programs.size() > 0) {
        // 既に同じgtvidが存在していたらaddしない
        boolean exists = false;
        for (int j = 0; j < programs.size(); j++) {
          if (localPrograms.get(i).gtvid.equals(programs.get(j).gtvid)) {
            exists = true;
            break;
          }
        }
        if(!exists){
          programs.add(localPrograms.get(i));
        }
      } else {
        programs.add(localPrograms.get(i));
      }
    }
    try {
      sortByOrder(0);
    } catch (NullPointerException npe) {
      // アダプター未生成時は無視
    }
    LOG.i(TAG,"DownloadsFragment addDownloadList() post mProgramAdapter.notifyDataSetChanged(); programs.size():" + programs.size());
  }

  private void showDateSettingMenu(View view) {
    PopupMenu popup = new PopupMenu(getContext(), view);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.date_setting, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        return false;
      }
    });
    popup.show();
  }

  private void showSortSettingMenu(View view) {
    PopupMenu popup = new PopupMenu(getContext(), view);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.sort_setting, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Menu items map to sort codes 0 to 3, and any other item is ignored.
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
          default:
            break;
        }
        return false;
      }
    });
    popup.show();
  }

  /**
   * Codes are 0 date ascending, 1 date descending, 2 like and 3 rate. Any other code leaves the
   * order unchanged but still redraws. Collections.sort is stable, so programs that the comparator
   * rates equal keep their relative order. When the adapter is still null, the final call throws
   * after the sort has finished.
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
      default:
        break;
    }

    mProgramAdapter.notifyDataSetChanged();
  }

}
