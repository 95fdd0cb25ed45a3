/*
 * A foreground service that keeps screen capture allowed while a MediaProjection is in use.
 * MediaFactory starts it with the consent result code and data as extras. onCreate makes the
 * low-importance notification channel, onStartCommand goes foreground at once with a
 * media-projection notification and then checks the extras, and onDestroy removes the
 * notification.
 */
package link.pplink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class MediaRecordService extends Service {

    private static final String TAG = "MediaRecordService";


    public static final String EXTRA_MEDIA_PROJECTION_RESULT_CODE = "media_projection_result_code";
    public static final String EXTRA_MEDIA_PROJECTION_RESULT_DATA = "media_projection_result_data";
    /**
     * The channel id shared by createNotificationChannel and the notification builder; both must
     * use the same value.
     */
    static String CHANNEL_ID = "121112";
    private static final int notificationId = 1212;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        createNotificationChannel();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            Log.e(TAG, "MediaRecordService onStartCommand with intent");

            // startForeground runs before the extras are checked, because a service started with
            // startForegroundService must call it promptly even when it stops right after.
            createNotification();

            // 0 is both the default for a missing extra and RESULT_CANCELED, while a granted
            // result is RESULT_OK (-1), so 0 is treated as no grant.
            int resultCode = intent.getIntExtra(EXTRA_MEDIA_PROJECTION_RESULT_CODE, 0);
            Intent data = intent.getParcelableExtra(EXTRA_MEDIA_PROJECTION_RESULT_DATA);
            if (resultCode == 0 || data == null) {
                Log.e(TAG, "Missing MediaProjection result data for recording start.");
                stopSelf();
            } else {
                Log.d(TAG, "MediaProjection result data received for recording start.");
            }
        }

        // With START_NOT_STICKY, the service is not recreated after being killed until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void createNotificationChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, "screenCapturer", NotificationManager.IMPORTANCE_LOW);
        // Creating a channel again with an existing id leaves its settings as they are, so calling
        // this on each onCreate changes nothing after the first time.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void createNotification() {
        Log.e(TAG, "createNotification");
        Resources resources = getApplicationContext().getResources();
        String title = resources.getString(R.string.screen_share);
        String text = resources.getString(R.string.screen_capturer_running);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(
                    notificationId,
                    notification);
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
