/*
 * Starts one AsyncTask per start command; the task turns its pool thread into a message loop and
 * publishes that loop's handler in the static downloadServiceHandler, so other code can post
 * messages to it. When the loop ends, onPostExecute marks the service's current Program as
 * succeeded or failed and broadcasts it under DOWNLOAD_ACTION, stopping the service only on
 * success.
 */
package com.ixvitro.tvapp.Service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;

public class DownloadService extends Service {

    public static final String DOWNLOAD_ACTION = "download_action";
    public static final String PERCENTAGE_STAMP = "percent";
    /**
     * Static and reassigned by each task as it starts, so it refers to the loop of the task that
     * started most recently.
     */
    public static Handler downloadServiceHandler;

    private String tag = "DownloadService";
    private LocalBroadcastManager broadcastManager;
    private Intent intent;
    /**
     * Replaced by every start command; onPostExecute reads whichever Program is stored when a loop
     * ends, not necessarily the one its own task was given.
     */
    private Program downloadProgram;
    private ArrayList<Program> queue;



    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The Program travels under the same extra key that DownloadIntentService uses.
        this.downloadProgram = (Program) intent.getSerializableExtra(DownloadIntentService.PROGRAM);
        // Each task keeps its thread in a message loop, so it runs on the pool rather than the
        // serial executor, where it would hold back every later task of the app.
        new DownloadFileFromURLTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.downloadProgram);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }


    public class DownloadFileFromURLTask extends AsyncTask<Program, String, String> {

        /**
         * Starts false; onPostExecute chooses the success or failure broadcast from it.
         */
        private boolean isSuccess=false;

        @Override
        protected String doInBackground(Program... programs) {

            // prepare a looper on this background thread for the handler
            Looper.prepare();

            downloadServiceHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int what = msg.what;
                }
            };

            // start processing messages on this thread
            Looper.loop();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {

            // Both branches clear hasBeenDownloaded and send the same action, so receivers tell
            // the outcomes apart by failed; the failure branch leaves the service running.
            if (isSuccess) {
                Intent intent = new Intent(DOWNLOAD_ACTION);
                downloadProgram.hasBeenDownloaded = false;
                downloadProgram.failed= false;
                intent.putExtra(DownloadIntentService.PROGRAM, downloadProgram);
                broadcastManager.sendBroadcast(intent);

                LOG.i(tag, "DOWNLOAD success!!");

                // stop this service
                stopService(new Intent(getApplicationContext(), DownloadService.class));
            } else {
                Toast.makeText(getApplicationContext(), "DOWNLOAD Failed!", Toast.LENGTH_SHORT).show();
                LOG.i(tag, "DOWNLOAD Failed!");

                downloadProgram.hasBeenDownloaded = false;
                downloadProgram.failed= true;
                Intent intent = new Intent(DOWNLOAD_ACTION);
                intent.putExtra(DownloadIntentService.PROGRAM, downloadProgram);
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
}
