/*
 * On each broadcast, posts one notification whose title and text come from the "myNotify"
 * preferences and whose tap opens the launcher screen.
 */
package com.solritix.lucky.block.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solritix.lucky.block.R;
import com.solritix.lucky.block.activity.SplashActivity;

/** The daily reminder that MainActivity's alarm sends, with the texts stored in "myNotify". */
public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("myNotify", Context.MODE_PRIVATE);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 on; creating a channel whose id already exists
        // leaves it in place, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("daily",
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras instead of
        // creating another.
        PendingIntent openApp = PendingIntent.getActivity(context, 0,
                new Intent(context, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The fixed id 1 makes each reminder replace the previous one rather than stack. Missing
        // texts fall back to empty strings.
        manager.notify(1, new NotificationCompat.Builder(context, "daily")
                .setSmallIcon(R.drawable.heart_red)
                .setContentTitle(prefs.getString("title_notify", ""))
                .setContentText(prefs.getString("description_notify", ""))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build());
    }
}
