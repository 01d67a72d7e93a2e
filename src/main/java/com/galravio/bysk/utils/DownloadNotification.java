/*
 * Posts and cancels download progress notifications through the app's NotificationManager, reached
 * via BoCloudVideoApp.getInstance, so the app's onCreate must have run. The same id updates or
 * cancels a single notification.
 */
package com.galravio.bysk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.galravio.bysk.app.BoCloudVideoApp;

/**
 * 下载进度通知
 */
public class DownloadNotification {

    private static NotificationManager getManager() {
        return (NotificationManager) BoCloudVideoApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void showNotification(String title, String text, int id, String channelId, int progress, int max) {
        Context context = BoCloudVideoApp.getInstance();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later, a low-importance channel named after channelId is created on
            // every call; creating an existing channel id again adds no second channel.
            getManager().createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(max, progress, false)
                .setOngoing(true);
        getManager().notify(id, builder.build());
    }

    public static void cancleNotification(int id) {
        getManager().cancel(id);
    }
}
