/*
 * Started-only service that makes itself a foreground service with a notification built from
 * string extras: title, text, icon name, importance from 1 to 5 and id. Each start deletes the
 * previous channel and creates one named after the chosen importance. It then calls
 * startForeground, adding the data-sync type on Android 10 and later.
 */
package link.pplink;

import static android.app.NotificationManager.IMPORTANCE_DEFAULT;
import static android.app.NotificationManager.IMPORTANCE_HIGH;
import static android.app.NotificationManager.IMPORTANCE_LOW;
import static android.app.NotificationManager.IMPORTANCE_MAX;
import static android.app.NotificationManager.IMPORTANCE_MIN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class OngoingService extends Service {

    /**
     * Static, so it is shared across starts; it begins as "ongoing" and each start replaces it.
     */
    static String CHANNEL_ID = "ongoing";

    public OngoingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service; with no extras to build
        // from, it stops itself.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        Context context = this.getApplicationContext();
        Integer level;
        try {
            // A missing importance parses as null, which throws NumberFormatException and so gives
            // level 1.
            level = Integer.parseInt((String) extras.get("importance"));
        } catch (NumberFormatException e) {
            level = 1;
        }
        // "2" maps to IMPORTANCE_LOW and "5" to IMPORTANCE_MAX. Numbers outside 1 to 5, such as
        // "7", give LOW, and text that does not parse gives MIN through level 1.
        Integer importance = level == 1 ? IMPORTANCE_MIN : (
                level == 2 ? IMPORTANCE_LOW : (
                        level == 3 ? IMPORTANCE_DEFAULT : (
                                level == 4 ? IMPORTANCE_HIGH : (
                                        level == 5 ? IMPORTANCE_MAX : IMPORTANCE_LOW))));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.deleteNotificationChannel(CHANNEL_ID);
        // A channel created again under a deleted id gets its old settings back, so each importance
        // has its own id.
        CHANNEL_ID = "ongoing." + importance;
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_ID,
                importance
        );
        serviceChannel.setDescription("Enables background processing.");
        manager.createNotificationChannel(serviceChannel);
        // An icon name that is not found gives 0, which falls back to the system star drawable.
        int icon = getResources().getIdentifier((String) extras.get("icon"), "drawable", context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle((CharSequence) extras.get("title"))
                .setContentText((CharSequence) extras.get("text"))
                .setOngoing(true)
                .setSmallIcon((icon == 0) ? android.R.drawable.btn_star : icon)
                .build();
        Integer notificationID;
        try {
            // A missing or unparsable id becomes 0, and 0 is swapped for DEFAULT_NOTIFICATION_ID
            // because startForeground does not accept id 0.
            notificationID = Integer.parseInt((String) extras.get("id"));
        } catch (NumberFormatException e) {
            notificationID = 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The data-sync type must also be declared for this service in the manifest, or
            // startForeground throws.
            startForeground(notificationID != 0 ? notificationID : NotificationPlugin.DEFAULT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(notificationID != 0 ? notificationID : NotificationPlugin.DEFAULT_NOTIFICATION_ID, notification);
        }

        // The Service default returns START_STICKY, so after the system kills the service it may
        // restart it with a null intent, which the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }
}
