/*
 * Runs a foreground media-playback service whose ongoing notification keeps the process alive in
 * the background. Callers use the static start and stop helpers. The system then calls onCreate,
 * which sets the shared running flag, and onStartCommand, which posts the notification and enters
 * the foreground. onDestroy clears the flag, so isRunning follows the service's lifecycle, not the
 * last request.
 */
package com.example.flutter_player_kit_v2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import logging.Logger;

/**
 * 后台播放前台服务：应用退到后台时保持进程活跃，让 RTMP 继续播放
 */
public class RtmpPlaybackService extends Service {

    public static final String CHANNEL_ID = "pkv2_background_playback";
    public static final int NOTIFICATION_ID = 2001;

    private static volatile boolean running = false;

    /**
     * 启动前台服务
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RtmpPlaybackService.class);
        // On Android 8.0 and later, a background app must use startForegroundService. That obliges
        // the service to call startForeground promptly, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Logger.info("PKV2-I: [RtmpPlaybackService] start requested");
    }

    /**
     * 停止前台服务
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, RtmpPlaybackService.class));
        Logger.info("PKV2-I: [RtmpPlaybackService] stop requested");
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        // From Android 10, the foreground service type is passed explicitly as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        Logger.info("PKV2-I: [RtmpPlaybackService] running in foreground");
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        Logger.info("PKV2-I: [RtmpPlaybackService] stopped");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not change its importance, so this can
            // run on every start. Low importance shows the notification without sound.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Background playback", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText("Playing in background")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }
}
