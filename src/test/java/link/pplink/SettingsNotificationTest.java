/*
 * Covers SettingsPlugin and NotificationPlugin calls through the bridge, and the three services
 * those rely on: ForegroundService, OngoingService and MediaRecordService. Each service is built
 * directly with Robolectric and started with crafted intents. Posted notifications are checked
 * through the shadow NotificationManager by id. Services are checked through their shadow's last
 * foreground notification and the stopped-by-self flag. Setup drains nothing, so the service
 * intent NotificationPlugin sends on load is still queued, and
 * foregroundServiceStartsOnLoadAndStops reads it first.
 */
package link.pplink;

import static link.pplink.App.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationTest {
    Application app;
    NotificationManager manager;

    @Before
    public void start() throws Exception {
        App.start();
        app = RuntimeEnvironment.getApplication();
        // Kept for the shadow lookups of posted notifications by id and of channels by name.
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        App.stop();
    }

    @Test
    public void settingsEchoDebugAndNavigationColour() throws Exception {
        assertEquals("hi", ask("SettingsPlugin", "echo", "value", "hi").getJSONObject("data").getString("value"));
        int mode = App.controller.get().getBridge().getWebView().getSettings().getMixedContentMode();
        // The special value mixedContent is not echoed; the reply carries the web view's current
        // mixed content mode.
        assertEquals(mode, ask("SettingsPlugin", "echo", "value", "mixedContent").getJSONObject("data").getInt("value"));
        assertTrue(ask("SettingsPlugin", "setDebug", "debug", true).getBoolean("success"));
        assertTrue(App.Page.debugging);
        // With no debug option the call turns debugging off.
        ask("SettingsPlugin", "setDebug");
        assertFalse(App.Page.debugging);
        assertTrue(ask("SettingsPlugin", "setNavigationBackground", "color", "#ff0000").getBoolean("success"));
        // The hex string #ff0000 becomes Color.RED on the navigation bar.
        assertEquals(Color.RED, App.controller.get().getWindow().getNavigationBarColor());
        assertEquals("Color must be provided", ask("SettingsPlugin", "setNavigationBackground").getJSONObject("error").getString("message"));
        assertEquals("Invalid color provided. Must be a hex string (ex: #ff0000",
                ask("SettingsPlugin", "setNavigationBackground", "color", "red").getJSONObject("error").getString("message"));
    }

    @Test
    public void notifyPostsTheNotification() throws Exception {
        // The icon is given by drawable name and resolves to the app's resource of that name.
        JSONObject reply = ask("NotificationPlugin", "notify", "title", "T", "content", "C", "id", 7, "icon", "ic_notification");
        assertEquals(7, reply.getJSONObject("data").getInt("id"));
        Notification posted = shadowOf(manager).getNotification(7);
        assertEquals("T", shadowOf(posted).getContentTitle());
        assertEquals("C", shadowOf(posted).getContentText());
        assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
        // Without an id the notification uses DEFAULT_NOTIFICATION_ID.
        assertEquals(NotificationPlugin.DEFAULT_NOTIFICATION_ID, ask("NotificationPlugin", "notify", "title", "T", "content", "C")
                .getJSONObject("data").getInt("id"));
        // Content is required alongside the title.
        assertEquals("less title or content", ask("NotificationPlugin", "notify", "title", "T").getJSONObject("error").getString("message"));
        ask("NotificationPlugin", "notify", "title", "T", "content", "C", "id", 10, "icon", "none");
        // An unknown icon name falls back to ic_notification here, unlike the services, which fall
        // back to btn_star.
        assertEquals(R.drawable.ic_notification, shadowOf(manager).getNotification(10).getSmallIcon().getResId());
    }

    @Test
    public void notifyAsksForThePermission() throws Exception {
        // With the permission denied, notify asks for it first. Granting posts the notification
        // with id 8; refusing rejects the call and posts nothing with id 9.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App.call("NotificationPlugin", "notify", App.json("title", "T", "content", "C", "id", 8));
        App.answerPermissions(true, Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("T", shadowOf(shadowOf(manager).getNotification(8)).getContentTitle());
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        App.call("NotificationPlugin", "notify", App.json("title", "T", "content", "C", "id", 9));
        App.answerPermissions(false, Manifest.permission.POST_NOTIFICATIONS);
        // The rejection comes only after the permission answer, so it is read as the latest reply.
        assertEquals("no permission", App.lastReply().getJSONObject("error").getString("message"));
        assertNull(shadowOf(manager).getNotification(9));
    }

    @Test
    public void foregroundServiceStartsOnLoadAndStops() throws Exception {
        // The intent sent on load carries action start and the id as a string extra.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("start", started.getAction());
        assertEquals("1211", started.getStringExtra("id"));
        assertTrue(ask("NotificationPlugin", "getForeGroundServiceStatus").getJSONObject("data").getBoolean("running"));
        // Stop and start go out as further service intents with those actions, and the status
        // follows the last one sent.
        ask("NotificationPlugin", "stopForeGroundService");
        assertEquals("stop", shadowOf(app).getNextStartedService().getAction());
        assertFalse(ask("NotificationPlugin", "getForeGroundServiceStatus").getJSONObject("data").getBoolean("running"));
        ask("NotificationPlugin", "startForeGroundService");
        assertEquals("start", shadowOf(app).getNextStartedService().getAction());
        assertTrue(ask("NotificationPlugin", "getForeGroundServiceStatus").getJSONObject("data").getBoolean("running"));

        // The load intent is handed to a real service instance to inspect the notification it
        // shows.
        Service service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1211, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // The load intent leaves the fixed channel at default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("foreground.service.channel").getImportance());
        // Tapping the notification opens MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // A stop intent to another instance ends the test without leaving the service running.
        Robolectric.buildService(ForegroundService.class, new Intent().setAction("stop")).create().startCommand(0, 2);
    }

    /**
     * Importance and id go in as strings; the services parse them, which lets the tests pass
     * unparsable values.
     */
    static Intent extras(String importance, String id, String icon) {
        return new Intent().setAction("start").putExtra("title", "t").putExtra("text", "x")
                .putExtra("importance", importance).putExtra("id", id).putExtra("icon", icon);
    }

    @Test
    public void foregroundServiceImportanceIdAndIcon() throws Exception {
        // an existing channel takes a lower importance only, so the cases go from high to low
        String[] given = {"3", "2", "1", "x"};
        // "3" maps to HIGH, "2" to DEFAULT, "1" to LOW, and the unparsable "x" to LOW.
        int[] expected = {NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_DEFAULT, NotificationManager.IMPORTANCE_LOW,
                NotificationManager.IMPORTANCE_LOW};
        for (int i = 0; i < given.length; i++) {
            Service service = Robolectric.buildService(ForegroundService.class, extras(given[i], "0", "none")).create().startCommand(0, 1).get();
            assertEquals(given[i], expected[i], manager.getNotificationChannel("foreground.service.channel").getImportance());
            // An id of "0" is not used as given; each case shows id 197812504.
            assertEquals(197812504, shadowOf(service).getLastForegroundNotificationId());
            // The unknown icon name none gives the system btn_star drawable.
            assertEquals(android.R.drawable.btn_star, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        }
        Service service = Robolectric.buildService(ForegroundService.class, new Intent().setAction("stop")).create().startCommand(0, 1).get();
        // The stop action makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // the system restarts a sticky service with no intent
        service = Robolectric.buildService(ForegroundService.class).create().get();
        // A null intent also makes the service stop itself rather than fail.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void ongoingServiceImportanceIdAndIcon() throws Exception {
        // "1" to "5" map to MIN through MAX. The out-of-range "6" gives LOW, and the unparsable
        // "x" gives MIN.
        int[] expected = {NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
                NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_MAX, NotificationManager.IMPORTANCE_LOW,
                NotificationManager.IMPORTANCE_MIN};
        String[] given = {"1", "2", "3", "4", "5", "6", "x"};
        for (int i = 0; i < given.length; i++) {
            boolean fallback = given[i].equals("x");
            // The fallback case pairs an unparsable id with an unknown icon; the others use id 5
            // and ic_notification.
            Service service = Robolectric.buildService(OngoingService.class, extras(given[i], fallback ? "x" : "5", fallback ? "none" : "ic_notification"))
                    .create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            // The channel is looked up by the notification's own channel id rather than a fixed
            // name.
            assertEquals(given[i], expected[i], manager.getNotificationChannel(notification.getChannelId()).getImportance());
            // Every case must carry FLAG_ONGOING_EVENT; the flags value is the failure message.
            assertTrue(notification.flags + "", (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // An unparsable id falls back to DEFAULT_NOTIFICATION_ID.
            assertEquals(fallback ? NotificationPlugin.DEFAULT_NOTIFICATION_ID : 5, shadowOf(service).getLastForegroundNotificationId());
            assertEquals(fallback ? android.R.drawable.btn_star : R.drawable.ic_notification, notification.getSmallIcon().getResId());
        }
        // The package manager must resolve OngoingService, so the manifest has to declare it.
        assertTrue(app.getPackageManager().resolveService(new Intent(app, OngoingService.class), 0) != null);
        Service service = Robolectric.buildService(OngoingService.class).create().get();
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaRecordServiceRunsOnlyWithAGrant() throws Exception {
        // Result code -1 is Activity.RESULT_OK, and the data is an empty intent standing for the
        // grant.
        Intent grant = new Intent(app, MediaRecordService.class)
                .putExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_CODE, -1)
                .putExtra(MediaRecordService.EXTRA_MEDIA_PROJECTION_RESULT_DATA, new Intent());
        Service service = Robolectric.buildService(MediaRecordService.class, grant).create().startCommand(0, 1).get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // With the grant the service keeps running in the foreground under id 1212, titled Screen
        // share.
        assertEquals(1212, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Screen share", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        // Without grant extras the service stops itself.
        Service refused = Robolectric.buildService(MediaRecordService.class, new Intent(app, MediaRecordService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(refused).isStoppedBySelf());
    }
}
