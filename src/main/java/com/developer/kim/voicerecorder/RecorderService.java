/*
 * Shows an ongoing notification with the recording's file name and a play/pause icon, refreshed
 * each time RecorderActivity starts the service with a name and flag and no action. Taps on the
 * notification come back to this service as start commands: PAUSE_BUTTON is rebroadcast to the
 * activity, and SHOW_ACTIVITY reopens the activity. Stopping the service cancels the notification
 * and unregisters its receiver.
 */
package com.developer.kim.voicerecorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

/**
 * Keeps an ongoing notification with the file name and a play/pause button, and relays its taps to
 * RecorderActivity. It never calls startForeground.
 */
public class RecorderService extends Service {

    /**
     * Used both when creating the channel and when building the notification, so the two must stay
     * equal.
     */
    private static final String CHANNEL_ID = "recording";

    private RecordingReceiver _RecordingReceiver;
    private boolean _isRecording;
    private String _FileName;

    /**
     * Each call reaches onStartCommand with no action, which refreshes the notification; a running
     * service is reused, not recreated.
     */
    public static void startRecordingService_function(Context context, String name, boolean isRecording) {
        context.startService(new Intent(context, RecorderService.class)
                .putExtra(Common._FILE_NAME, name)
                .putExtra(Common._FILE_RECORDING_FLAG, isRecording));
    }

    public static void stopRecordingService_function(Context context) {
        context.stopService(new Intent(context, RecorderService.class));
    }

    public RecorderService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        init_function();
        register_function();

    }

    private void init_function() {
        _RecordingReceiver = new RecordingReceiver();
        // Android 8 and later drop a notification that has no channel.
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.str_recording_title), NotificationManager.IMPORTANCE_LOW));
    }

    private void register_function() {
        IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(_RecordingReceiver, screenStateFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(_RecordingReceiver, screenStateFilter);
        }
    }

    /**
     * No action means an update from the activity; the two actions come from the notification's
     * pending intents.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action == null) {
                _FileName = intent.getStringExtra(Common._FILE_NAME);
                _isRecording = intent.getBooleanExtra(Common._FILE_RECORDING_FLAG, false);
                showNoti_function(true);
            } else if (action.equals(Common.PAUSE_BUTTON)) {
                sendBroadcast(new Intent(Common.PAUSE_BUTTON));
            } else if (action.equals(Common.SHOW_ACTIVITY)) {
                RecorderActivity.startActivity_function(this, false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showNoti_function(false);

        unregisterReceiver(_RecordingReceiver);
    }

    /**
     * show false cancels notification 1. Otherwise it rebuilds notification 1, replacing the old
     * one.
     */
    private void showNoti_function(boolean show) {
        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (!show) {
            nm.cancel(1);
            return;
        }
        Intent main = new Intent(this, RecorderService.class).setAction(Common.SHOW_ACTIVITY);
        // Both pending intents use request code 0 but differ in action, so they stay separate;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pending_main = PendingIntent.getService(this, 0, main, PendingIntent.FLAG_IMMUTABLE);

        Intent pause = new Intent(this, RecorderService.class).setAction(Common.PAUSE_BUTTON);
        PendingIntent pending_pause = PendingIntent.getService(this, 0, pause, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews customView = new RemoteViews(getPackageName(),
                Common.getTheme_function(R.layout.layout_notication));

        customView.setOnClickPendingIntent(R.id.notification_status_bar, pending_main);
        customView.setTextViewText(R.id.notification_text, ".../" + _FileName);

        customView.setOnClickPendingIntent(R.id.notification_pause, pending_pause);
        // Shows play while not recording and pause while recording.
        customView.setImageViewResource(R.id.notification_pause,
                !_isRecording ? R.drawable.ic_notification_play : R.drawable.ic_notification_pause);

        NotificationCompat.Builder build = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(getString(R.string.str_recording_title))
                .setSmallIcon(R.drawable.ic_notification_48)
                .setContent(customView);
        // The full notification shows on the lock screen.
        build.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        nm.notify(1, build.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    public class RecordingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            }
        }
    }

}
