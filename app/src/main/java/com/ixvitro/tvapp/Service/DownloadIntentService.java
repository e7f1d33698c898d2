/*
 * Downloads a program as two files, a playlist and then its stream, into a folder on external
 * storage, and reports each stage through local broadcasts that carry the Program. onHandleIntent
 * builds both request URLs from the session and the program's fields and hands each to
 * downloadFile, which writes the bytes to disk. For the stream file only, downloadFile also drives
 * a progress notification, a delayed start broadcast and progress broadcasts. The fields
 * runStartingNotification and result carry each file's outcome back to onHandleIntent, which sends
 * the end broadcast and registers the download action only when neither file failed. Failures
 * delete the program's database record and cancel the shared notification before broadcasting,
 * except when publishFailedNotification gets 97 percent or more.
 */
package com.ixvitro.tvapp.Service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Api.common.ApiEventHandler;
import com.ixvitro.tvapp.Api.common.ApiManager;
import com.ixvitro.tvapp.Api.common.ApiResult;
import com.ixvitro.tvapp.Constants.Constant;
import com.ixvitro.tvapp.DB.DBHelper;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadIntentService extends IntentService {

    /**
     * Receivers read the Program under PROGRAM on every broadcast, the percentage under
     * PROGRESS_PERCENTAGE on progress updates and the outcome under RESULT on the end broadcast.
     */
    public static final String PROGRAM = "program_info";
    public static final String PROGRESS_PERCENTAGE = "progress_percentage";
    public static final String RESULT = "result";
    public static int RESULT_INI = 0;
    public static int RESULT_SUCCESS = 1;
    public static int RESULT_FAILURE = -1;
    public static final String NOTIFICATION_START = "Download_Start";
    public static final String NOTIFICATION_COMPLETE = "Download_End";
    public static final String NOTIFICATION_FAILED = "Download_Failure";
    public static final String NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED = "Download_failure_program_not_recorded";
    public static final String NOTIFICATION_PROGRESS_UPDATE = "Progress_Update";
    /**
     * One id serves the progress notification and every cancel, so a new download's notification
     * replaces the last one.
     */
    private static int NOTIFICATION_ID = 42;
    private LocalBroadcastManager broadcastManager;
    NotificationManager notificationManager;
    private String TAG = getClass().getSimpleName();
    private Notification notification;
    /**
     * Reset to RESULT_INI for each intent; onHandleIntent turns it into RESULT_SUCCESS unless it
     * already holds RESULT_FAILURE.
     */
    private int result = RESULT_INI;
    /**
     * Set true at the start of each downloadFile call and cleared by any of its catch blocks; the
     * start timer task and onHandleIntent read it to learn whether the current file failed.
     */
    private boolean runStartingNotification = true;
    /**
     * Whole seconds counted by timerCheckingDownloadSpeed since the current file's stream was
     * opened, used as the divisor for the displayed speed.
     */
    private int timeElapsed = 0;
    private Timer timerNotifyDownloadStarted;
    private Timer timerCheckingDownloadSpeed;
    private Intent intent;


    public DownloadIntentService() {
        super("DownloadIntentService()");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        LOG.i(TAG, "onStartCommand() Received start id " + startId + ": " + intent);

        Program program = (Program) intent.getSerializableExtra(PROGRAM);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, so the instance
        // fields are reused by successive downloads and must be reset here or in downloadFile.
        final Program programTimer = (Program) intent.getSerializableExtra(PROGRAM);
        // Kept so showDownloadNotification can wrap it in the notification's content
        // PendingIntent; it must be set before downloadFile runs.
        this.intent = intent;
        result = RESULT_INI;

        //download program
        try {
            String urlparameters_file_download_m3u8 = "gtvsession="+ ApiConstant.GTV_SESSION +"&action=download_m3u8&tsid10=" + programTimer.tsid10 + "&starttime=" + programTimer.starttime + "&endtime=" + programTimer.endtime + "&service_type=" + programTimer.service_type;
            // The playlist is saved as gtvid plus ".m3u8" with downloadOnBackground false, so it
            // shows no notification and sends no start or progress broadcasts.
            downloadFile("https://" + ApiConstant.ACCESS_IP + "/gapi/v4/Program/?" + urlparameters_file_download_m3u8, programTimer.gtvid + ".m3u8", programTimer, false);

            // A failed playlist has already been reported and its record deleted, so the stream
            // file is not downloaded.
            if (runStartingNotification) {
                String urlparameters_file_download = "gtvsession="+ ApiConstant.GTV_SESSION +"&action=download_ts&tsid10=" + programTimer.tsid10 + "&starttime=" + programTimer.starttime + "&endtime=" + programTimer.endtime + "&service_type=" + programTimer.service_type;
                // The stream file is saved under the bare gtvid and is the only download that
                // shows the progress notification.
                downloadFile("https://" + ApiConstant.ACCESS_IP + "/gapi/v4/Program/?" + urlparameters_file_download, programTimer.gtvid, programTimer, true);
            }

            if (result != RESULT_FAILURE) {
                result = RESULT_SUCCESS;
            }
        } catch (Exception e) {
            // downloadFile catches its own exceptions, so this catch sees only failures raised
            // outside it; percentage 0 makes publishFailedNotification delete the record and
            // broadcast NOTIFICATION_FAILED.
            LOG.e(TAG, "Exception:");
            e.printStackTrace();
            LOG.i(TAG, "DOWNLOAD Failed");
            publishFailedNotification(programTimer, 0);
            result = RESULT_FAILURE;
        }

        // Each downloadFile call first sets this to true and a failed one clears it, so a failure of
        // either file, which downloadFile has reported itself, skips this end broadcast.
        if (runStartingNotification) {
            publishResults(programTimer, result);
        }
    }

    // notify broadcasters
    private void publishStartNotification(Program program){

        LOG.i(TAG, "publishStartNotification()");
        Intent intent = new Intent(NOTIFICATION_START);
        intent.putExtra(PROGRAM, program);
        broadcastManager.sendBroadcast(intent);
    }

    private void publishFailedNotification(Program program, int progressPercentage) {
        LOG.i(TAG, "publishFailedNotification() percentage:" + progressPercentage);
        // Failures at 97 percent or more are passed over: the record and notification stay and
        // nothing is broadcast, e.g. an IOException at 98 percent leaves the program stored while
        // one at 40 percent deletes it.
        if (progressPercentage < 97) {
            DBHelper dbHelper = new DBHelper(getApplicationContext());
            dbHelper.deleteProgram(program.gtvid);
            cancelNotification(getApplicationContext(), NOTIFICATION_ID);

            // send broadcast
            Intent intent = new Intent(NOTIFICATION_FAILED);
            intent.putExtra(PROGRAM, program);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Reached on a FileNotFoundException, which HttpURLConnection throws from getInputStream for
     * error responses such as 404 and FileOutputStream throws for a path it cannot open; unlike
     * publishFailedNotification it deletes the record whatever the progress.
     */
    private void publishFailedNotRecordedNotification(Program program) {
        LOG.i(TAG, "publishFailedNotRecordedNotification()");
        DBHelper dbHelper = new DBHelper(getApplicationContext());
        dbHelper.deleteProgram(program.gtvid);
        cancelNotification(getApplicationContext(), NOTIFICATION_ID);

        // send broadcast
        Intent intent = new Intent(NOTIFICATION_FAILED_PROGRAM_NOT_RECORDED);
        intent.putExtra(PROGRAM, program);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Cancels the progress notification, broadcasts NOTIFICATION_COMPLETE with the outcome, then
     * reports the download to the server.
     */
    private void publishResults(Program program, int result) {
        LOG.i(TAG, "publishResults()");
        cancelNotification(getApplicationContext(), NOTIFICATION_ID);

        Intent intent = new Intent(NOTIFICATION_COMPLETE);
        intent.putExtra(PROGRAM, program);
        intent.putExtra(RESULT, result);
        broadcastManager.sendBroadcast(intent);

        registerAction(program);
    }

    /**
     * Sent only for the stream file and only when the whole percentage changes, so a large file
     * sends one broadcast per percent rather than one per 1 KB read.
     */
    private void publishProgress(Program program, int progressPercentage) {
        Intent intent = new Intent(NOTIFICATION_PROGRESS_UPDATE);
        intent.putExtra(PROGRAM, program);
        intent.putExtra(PROGRESS_PERCENTAGE, progressPercentage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both callbacks only log, so a failed registration leaves the already broadcast result
     * unchanged.
     */
    private void registerAction(Program program) {
        LOG.i(TAG, "registerAction()");
        ApiManager.getIxvitroApi().registerAction("json","download",program.gtvid, new ApiEventHandler() {
            @Override
            public void onSuccess(ApiResult result) {
                LOG.i(TAG, "registerAction() onSuccess()");
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                LOG.i(TAG, "registerAction() onFailure()");
            }
        });
    }

    /**
     * Writes string_url to fileName under /sdcard/IxvitroDownloads in 1 KB reads and returns
     * normally on any Exception, reporting the failure itself through the publish methods and
     * signalling it to onHandleIntent by clearing runStartingNotification. With
     * downloadOnBackground true it also shows the notification, schedules the start broadcast and
     * sends progress updates.
     */
    private void downloadFile(String string_url, String fileName, Program programTimer, boolean downloadOnBackground) {

        InputStream is = null;
        FileOutputStream fw = null;

        // Last percentage reached, handed to publishFailedNotification so it can skip failures at
        // 97 percent or more.
        int currentPercetange = 0;

        try {
            LOG.i(TAG, "downloadFile():" + string_url);
            // Reset per file so a failure is judged for this file alone; onHandleIntent tests it
            // after the playlist to decide whether to fetch the stream.
            runStartingNotification = true;


            // Built for both files, but only showDownloadNotification fills its contentView, and
            // that runs for the stream file alone.
            notification = new Notification(R.drawable.icon_downloads_sel, programTimer.title, System.currentTimeMillis());

            LOG.i(TAG, "downloadFile() 0");
            // open file for saving
            final File dir = new File("/sdcard/IxvitroDownloads");
            // An existing folder is fine; if it is missing and cannot be made, createNewFile
            // throws IOException and publishFailedNotification reports it. An existing file is
            // kept and later truncated by the FileOutputStream.
            dir.mkdir();
            File file = new File(dir, fileName);
            file.createNewFile();

            LOG.i(TAG, "downloadFile() 01");
            if (downloadOnBackground) {
                // run always sending notification for download
                showDownloadNotification(programTimer.title);
                // update progressBar
                notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
            }

            LOG.i(TAG, "downloadFile() 02");
            // configure server connection
            URL download_url = new URL(string_url);
            URLConnection connection = download_url.openConnection();
            // DOWNLOAD_FILE_TIMEOUT is in minutes: a value of 5 gives 5 * 60 * 1000 = 300000 ms,
            // applied to connecting and to each read.
            int timeout = Constant.DOWNLOAD_FILE_TIMEOUT * 60 * 1000;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            LOG.i(TAG, "downloadFile() 03");
            if (downloadOnBackground) {
                // if download takes longer than 2 seconds, announce that the download started
                timerNotifyDownloadStarted = new Timer();
                // Fires once, 2 s after scheduling, unless the download has ended by then (the
                // timer is cancelled below). If a catch block below has cleared
                // runStartingNotification by then, no start broadcast is sent.
                TimerTask timerTaskNotifyDownloadStarted = new TimerTask() {
                    @Override
                    public void run() {
                        if (runStartingNotification) {
                            publishStartNotification(programTimer);
                        } else { // cancel itself
                            timerNotifyDownloadStarted.cancel();
                            timerNotifyDownloadStarted.purge();
                        }
                    }
                };
                timerNotifyDownloadStarted.schedule (timerTaskNotifyDownloadStarted, 2000);
            }

            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            is = connection.getInputStream();
            LOG.i(TAG, "downloadFile() 06");
            LOG.i(TAG, "downloadFile() 07");
            LOG.i(TAG, "downloadFile() 08");
            InputStreamReader isr = new InputStreamReader(is);
            fw = new FileOutputStream(file.getPath());

            byte data[] = new byte[1024];
            int count;
            long total = 0;
            int progressPercentage = 0;
            int oldProgressPercentage = 0;
            LOG.i(TAG, "downloadFile() 09");

            // start counter
            timeElapsed = 0;
            // First tick comes after 1 s, so timeElapsed stays 0 during the first second and the
            // speed below stays 0 until then.
            timerCheckingDownloadSpeed = new Timer();
            TimerTask timerTaskCheckingDownloadSpeed = new TimerTask() {
                @Override
                public void run() {
                    timeElapsed++;
                }
            };
            timerCheckingDownloadSpeed.scheduleAtFixedRate(timerTaskCheckingDownloadSpeed, 1000, 1000);
            LOG.i(TAG, "downloadFile() 10");

            while ((count = is.read(data)) != -1) {
                // total is a long, so total * 100 does not overflow int for files above about 21
                // MB; e.g. 512000 of 2048000 bytes gives 512000 * 100 / 2048000 = 25 percent.
                total += count;
                // publishing the progress....
                // With no length known (-1, as for a chunked response) the percentage stays 0.
                progressPercentage = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;

                fw.write(data, 0, count);

                // if progress changes run update stuff
                if (progressPercentage != oldProgressPercentage) {

                    //compute download speed
                    double downloandSpeedKBps = 0;
                    if (timeElapsed >0 ) {
                        // Bytes at the previous percentage over elapsed seconds, then over 1000
                        // for KB/s; fileLength/100 is integer division, e.g. 2000000 bytes at 10
                        // percent after 4 s gives 20000 * 10 / 4 / 1000.0 = 50.0.
                        downloandSpeedKBps = fileLength/100*oldProgressPercentage/timeElapsed/1000.0;
                    }
                    LOG.i(TAG, "downloadFile() filename:" + fileName + " progressPercentage:" + oldProgressPercentage + " fileLength:" + fileLength + " timeElapsed:" + timeElapsed + " speed:" + downloandSpeedKBps + " KBp/s");

                    // Updated for both files so a failure reports how far this file got.
                    currentPercetange = progressPercentage;

                    // announce progress
                    if (downloadOnBackground) {
                        publishProgress(programTimer, progressPercentage);

                        notification.contentView.setProgressBar(R.id.status_progress, 100, progressPercentage, false);

                        int download_speed = (int) downloandSpeedKBps;
                        notification.contentView.setTextViewText(R.id.download_progress_speed, download_speed + " KBp/s");
                        notification.contentView.setTextViewText(R.id.download_progress_percentage, progressPercentage + "%");

                        // notificationManager is set only by showDownloadNotification, which runs
                        // only when downloadOnBackground is true, the same condition that guards
                        // this call.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }

                    oldProgressPercentage = progressPercentage;
                }
            }
            // Closing here lets a close failure reach the IOException path; the finally block
            // closes again, and a second close of a FileOutputStream has no effect.
            fw.flush();
            fw.close();
            is.close();

        } catch (FileNotFoundException e) {
            LOG.e(TAG, "downloadFile() FileNotFoundException thrown");
            // Cleared before publishing so a start timer task firing later cancels itself instead
            // of announcing a start.
            runStartingNotification=false;
            publishFailedNotRecordedNotification(programTimer);
        } catch (IOException e) {
            LOG.e(TAG, "downloadFile() IOException thrown");
            runStartingNotification=false;
            publishFailedNotification(programTimer, currentPercetange);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.e(TAG, "downloadFile() Exception thrown");
            runStartingNotification=false;
            publishFailedNotification(programTimer, currentPercetange);
        } finally {
            // Stops both timers on every exit path; a field can still hold an earlier file's
            // timer, and cancelling an already cancelled Timer has no effect.
            if (timerNotifyDownloadStarted != null) timerNotifyDownloadStarted.cancel();
            if (timerCheckingDownloadSpeed != null) timerCheckingDownloadSpeed.cancel();
            try {
                if (fw != null) fw.close();
                if (is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDownloadNotification(String fileName) {

        Random random = new Random();
        notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
        // A random request code gives this download its own PendingIntent rather than updating the
        // extras of one made earlier with the same code.
        notification.contentIntent = PendingIntent.getActivity(getApplicationContext(),random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setTextViewText(R.id.status_text, fileName);
        notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);

        // Set a notification
        notificationManager =
                (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Static so code outside the service can also remove the download notification by id.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }




    private void handleActionFoo(String param1, String param2) {
        // TODO: Handle action Foo
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleActionBaz(String param1, String param2) {
        // TODO: Handle action Baz
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
