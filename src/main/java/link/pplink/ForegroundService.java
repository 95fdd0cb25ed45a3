/*
 * Runs the app's foreground service with a notification the caller configures. An intent with
 * action "start" carries a bundle of string extras (importance, icon, title, text, id), and
 * startPluginForegroundService turns them into a freshly recreated notification channel, a
 * notification that reopens MainActivity, and a startForeground call. Any other intent, or a null
 * one, stops the service. NotificationPlugin supplies the shared channel id and the fallback
 * notification id.
 */
package link.pplink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class ForegroundService extends Service {
    final static String tag = "link.pplink.ForegroundService";

    @Override
    public void onCreate() {
        Log.d(tag, "ForegroundService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start".equals(intent.getAction())) {
            startPluginForegroundService(intent.getExtras());
        } else {
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // call gets a null intent and so lands in the stop branch above.
        return START_STICKY;
    }

    private void startPluginForegroundService(Bundle data) {
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // An existing channel keeps its importance when it is created again with the same id,
            // so it is deleted first for a new importance to take effect; a failed delete is only
            // printed.
            notificationManager.deleteNotificationChannel(NotificationPlugin.FOREGROUND_SERVICE_CHANNEL_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Integer importance = NotificationManager.IMPORTANCE_MIN;
        try {
            // A missing or non-numeric value makes parseInt throw NumberFormatException, which
            // leaves the minimum importance; the switch below maps that to LOW.
            importance = Integer.parseInt((String) data.get("importance"));
        } catch (NumberFormatException e) {
            // keep the default importance
        }

        Log.d(tag, "startPluginForegroundService");

        Integer importanceVal = NotificationManager.IMPORTANCE_LOW;
        // Only "2" and "3" raise the level: "3" gives IMPORTANCE_HIGH, "2" gives DEFAULT, and
        // every other value, including the fallback, ends as LOW.
        switch (importance) {
            case 2:
                importanceVal = NotificationManager.IMPORTANCE_DEFAULT;
                break;
            case 3:
                importanceVal = NotificationManager.IMPORTANCE_HIGH;
                break;
            default:
        }

        NotificationChannel channel = new NotificationChannel(NotificationPlugin.FOREGROUND_SERVICE_CHANNEL_ID, "Background Services", importanceVal);

        channel.setDescription("Enables background processing.");
        notificationManager.createNotificationChannel(channel);

        // getIdentifier returns 0 when no drawable has the given name, and that 0 selects the
        // built-in star icon below.
        int icon_id = getResources().getIdentifier((String) data.get("icon"), "drawable", context.getPackageName());

        // Create pending intent, tell the service to launch the main activity
        Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        Notification notification = (new Notification.Builder(context, NotificationPlugin.FOREGROUND_SERVICE_CHANNEL_ID))
                .setContentTitle((CharSequence) data.get("title"))
                .setContentText((CharSequence) data.get("text"))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(icon_id != 0 ? icon_id : android.R.drawable.btn_star)
                .build();

        Integer id = 0;
        try {
            // Parsed like importance; a missing, non-numeric or zero id falls back to
            // DEFAULT_NOTIFICATION_ID, since startForeground does not accept 0.
            id = Integer.parseInt((String) data.get("id"));
        } catch (NumberFormatException e) {
            // keep the default id
        }

        // Enable going foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id != 0 ? id : NotificationPlugin.DEFAULT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(id != 0 ? id : NotificationPlugin.DEFAULT_NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
