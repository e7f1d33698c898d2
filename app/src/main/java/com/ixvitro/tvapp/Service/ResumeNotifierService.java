/*
 * Sticky started service that watches for the user removing the app's task and then sends a local
 * broadcast with NOTIFICATION_ON_TASK_REMOVED_WHILE_PLAYING_PROGRAM so that receivers in the same
 * process can react. onStartCommand must run before onTaskRemoved, because it obtains the
 * LocalBroadcastManager that the broadcast uses. Binding is not supported.
 */
package com.ixvitro.tvapp.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvitro.tvapp.utils.LOG;

public class ResumeNotifierService extends Service {
    private String TAG = this.getClass().getSimpleName();
    public static final String NOTIFICATION_ON_TASK_REMOVED_WHILE_PLAYING_PROGRAM = "notification_on_task_removed_while_playing_program";
    private LocalBroadcastManager broadcastManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.i(TAG, "onStartCommand()");
        broadcastManager = LocalBroadcastManager.getInstance(this);

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.i(TAG, "onBind()");
        return null;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        LOG.i(TAG, "onTaskRemoved()");
        Intent notificationIntent = new Intent(NOTIFICATION_ON_TASK_REMOVED_WHILE_PLAYING_PROGRAM);
        // Only the broadcast is sent; the service does not stop itself here.
        broadcastManager.sendBroadcast(notificationIntent);
    }
}
