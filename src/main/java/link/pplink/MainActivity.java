/*
 * Hosts the Capacitor bridge. It registers the app's plugins, hands each new intent to
 * FilePickerPlugin, forwards activity results to MediaFactory for screen-capture consent, and
 * installs a custom WebChromeClient on the bridge's WebView.
 */
package link.pplink;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    Boolean setWebClient = false;

    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge with the plugins
        // registered so far.
        registerPlugin(WebServerPlugin.class);
        registerPlugin(FilePickerPlugin.class);
        registerPlugin(WebRTCPlugin.class);
        registerPlugin(CookiesPlugin.class);
        registerPlugin(NetDownloaderPlugin.class);
        registerPlugin(NotificationPlugin.class);
        registerPlugin(FileDownloaderPlugin.class);
        registerPlugin(SettingsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent keeps returning the launching intent unless it is replaced, and getNewIntent
        // reads the intent through getIntent.
        setIntent(intent);//need to set new intent
        getNewIntent();
    }

    // Pass the current intent on to the file picker plugin
    private void getNewIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Log.d("MainActivity", "getNewIntent");
            FilePickerPlugin.handleIntent(getBridge(), intent);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen-capture grant (request code 1300) goes on to MediaFactory.
        MediaFactory.onActivityResult(requestCode, resultCode, data, this);
    }

    public void onStart() {
        super.onStart();
        // The flag keeps the client from being replaced on every return to the foreground, so it
        // is installed once per activity instance.
        if (!setWebClient) {
            this.getBridge().getWebView().setWebChromeClient(new MyBridgeWebChromeClient(bridge));
            setWebClient = true;
        }
    }

}
