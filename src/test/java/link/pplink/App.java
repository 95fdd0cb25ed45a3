package link.pplink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.externalstorage.ExternalStorageProvider;
import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part: Android's storage provider and aria2 (stubs/), a WebView package, the
 * permissions a user allows, and the page, whose calls go through the bridge's "androidBridge".
 */
public class App {
    /** Every script the bridge sends to the page, in order. */
    public static final List<String> scripts = new ArrayList<>();
    public static final File DOWNLOAD = new File(ExternalStorageProvider.ROOT, "Download");
    public static ActivityController<MainActivity> controller;
    public static int callbackId = 0;

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    public static MainActivity start() throws Exception {
        return start(null);
    }

    /** Starts MainActivity as the launcher does, or with the intent that another app's share became. */
    public static MainActivity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        DOWNLOAD.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.packageName = "com.android.externalstorage";
        info.name = ExternalStorageProvider.class.getName();
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        scripts.clear();
        FilePickerPlugin.isReady = false;
        FilePickerPlugin.sharedCache.clear();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        drain();
        return controller.get();
    }

    public static void stop() {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Passes one call as the page sends it, and answers the scripts sent back since. */
    public static List<String> call(String pluginId, String methodName, JSONObject options) throws Exception {
        int from = scripts.size();
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
        WebView webView = controller.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        drain();
        synchronized (scripts) {
            return new ArrayList<>(scripts.subList(from, scripts.size()));
        }
    }

    /** The answer of the user, the picker or another app to the last activity started for result. */
    public static Intent answer(int resultCode, Intent data) throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        activity.receiveResult(request.intent, resultCode, data);
        drain();
        return request.intent;
    }

    /** The user's answer to a permission request. */
    public static Intent answerPermissions(boolean granted, String... permissions) throws Exception {
        int[] results = new int[permissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        return answer(Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The last reply sent back for one call, options given as name, value pairs: {success, data} or {success: false, error}. */
    public static JSONObject ask(String pluginId, String methodName, Object... options) throws Exception {
        List<String> sent = call(pluginId, methodName, json(options));
        return reply(sent.get(sent.size() - 1));
    }

    /** The last message sent back to the page, for a reply that comes after the call returned. */
    public static JSONObject lastReply() throws Exception {
        return reply(scripts.get(scripts.size() - 1));
    }

    public static JSONObject reply(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    public static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** Waits for the plugins' thread, then runs what it posted to the main thread. */
    public static void drain() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            controller.get().getBridge().execute(latch::countDown);
            latch.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
