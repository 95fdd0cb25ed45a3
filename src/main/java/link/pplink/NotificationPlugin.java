/*
 * Posts notifications on request from JS and starts or stops a foreground service with start and
 * stop intents. notify checks the notification permission alias. If that permission is not yet
 * granted, notify requests it and continues in notifyCallback. pushNotify then builds the
 * notification and posts it. load starts the service as soon as the plugin loads. service_running
 * records the last start or stop request, not the service's actual state.
 */
package link.pplink;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "NotificationPlugin", permissions = { @Permission(alias = "notification", strings = { "android.permission.POST_NOTIFICATIONS" }) })
public class NotificationPlugin extends Plugin {

    static final String tag = "link.pplink." + NotificationPlugin.class.getSimpleName();
    // Used when a call gives no id; OngoingService also falls back to it when its id extra parses
    // to 0.
    static final int DEFAULT_NOTIFICATION_ID = 197812504;
    // Sent to the service as a string extra.
    static final int DEFAULT_FOREGROUND_NOTIFICATION_ID = 1211;
    static final String FOREGROUND_SERVICE_CHANNEL_ID = "foreground.service.channel";
    public boolean service_running = false;

    @Override
    public void load() {
        super.load();
        Log.d(tag, "load");
        startForeGroundService();
    }


    // Not a @PluginMethod, so JS reaches it only through notify or notifyCallback. Both title and
    // content keys must be present.
    public void pushNotify(PluginCall call) {
        if (!(call.hasOption("title") && call.hasOption("content"))) {
            call.reject("less title or content");
            return;
        }
        try {
            String title = call.getString("title", "");
            String content = call.getString("content", "");
            int icon;
            if (call.hasOption("icon")) {
                try {
                    // Looks up the icon as a drawable by name; 0 means not found and falls back to
                    // ic_notification.
                    icon = getContext().getResources().getIdentifier(call.getString("icon"), "drawable", getContext().getPackageName());
                    if (icon == 0) icon = R.drawable.ic_notification;
                } catch (Exception e) {
                    e.printStackTrace();
                    icon = R.drawable.ic_notification;
                }
            } else {
                icon = R.drawable.ic_notification;
            }
            // Defaults to true when the caller passes no ongoing flag.
            boolean ongoing = call.getBoolean("ongoing", true);
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Tapping the notification opens MainActivity; Android 12 and later require a
            // PendingIntent to state its mutability.
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(getContext(), FOREGROUND_SERVICE_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(ongoing)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .build();
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
            // Posting again with an id already shown replaces that notification.
            int id = call.getInt("id", DEFAULT_NOTIFICATION_ID);

            // The permission is checked again here; if it is missing, the call is rejected with
            // "No permission".
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(id, notification);
                JSObject ret = new JSObject();
                ret.put("id", id);
                call.resolve(ret);
            } else {
                throw new Exception("No permission");
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }

    }


    // Capacitor calls this after the permission prompt, finding it by the name "notifyCallback"
    // passed in notify, so renaming it breaks the link.
    @PermissionCallback
    private void notifyCallback(PluginCall call) {
        if (getPermissionState("notification") == PermissionState.GRANTED) {
            pushNotify(call);
        } else {
            call.reject("no permission");
        }
    }

    @PluginMethod
    public void notify(PluginCall call) {
        // A DENIED state rejects without asking; any other non-granted state triggers a permission
        // request.
        if (getPermissionState("notification") == PermissionState.DENIED) {
            call.reject("no permission");
            return;
        }
        if (getPermissionState("notification") != PermissionState.GRANTED) {
            requestPermissionForAlias("notification", call, "notifyCallback");
            return;
        }
        pushNotify(call);
    }


    @PluginMethod
    public void startForeGroundService(PluginCall call) {
        startForeGroundService();
        call.resolve();
    }

    @PluginMethod
    public void stopForeGroundService(PluginCall call) {
        stopForeGroundService();
        call.resolve();
    }

    @PluginMethod
    public void getForeGroundServiceStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", service_running);
        call.resolve(ret);
    }

    public void startForeGroundService() {
        Log.d(tag, "startForeGroundService");
        // Every extra is passed as a String, including importance and id.
        Intent intent = new Intent(getActivity(), ForegroundService.class);
        intent.setAction("start");
        intent.putExtra("title", getContext().getResources().getString(R.string.app_name)).
                putExtra("text", getContext().getResources().getString(R.string.keep_running))
                .putExtra("icon", "ic_notification")
                .putExtra("importance", "2")
                .putExtra("id", String.valueOf(DEFAULT_FOREGROUND_NOTIFICATION_ID));
        // A service started with startForegroundService must call startForeground within a few
        // seconds.
        getActivity().getApplicationContext().startForegroundService(intent);
        service_running = true;
    }

    public void stopForeGroundService() {
        Log.d(tag, "stopForeGroundService");
        Intent intent = new Intent(getActivity(), ForegroundService.class);
        // Stopping is left to the service, which receives the stop action through startService;
        // the flag is cleared right away.
        intent.setAction("stop");
        getActivity().getApplicationContext().startService(intent);
        service_running = false;
    }
}
