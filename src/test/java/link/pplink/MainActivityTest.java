/*
 * Boots the main activity under Robolectric, checks that the Capacitor bridge holds each of the
 * eight named plugins and uses the app's own chrome client, then sends one SettingsPlugin call
 * through the bridge and inspects the single reply.
 */
package link.pplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Runs after each test, even a failing one, so the activity started inside the test is shut
     * down before the next test starts another.
     */
    @After
    public void stop() {
        App.stop();
    }

    @Test
    public void startsWithAllPluginsAndAnswersACall() throws Exception {
        Bridge bridge = App.start().getBridge();
        for (String name : new String[]{"WebServerPlugin", "FilePickerPlugin", "WebRTCPlugin", "CookiesPlugin",
                "NetDownloaderPlugin", "NotificationPlugin", "FileDownloaderPlugin", "SettingsPlugin"}) {
            // The plugin name is the failure message, so a failing run names the plugin the bridge
            // did not return.
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertTrue(bridge.getWebView().getWebChromeClient() instanceof MyBridgeWebChromeClient);
        List<String> replies = App.call("SettingsPlugin", "echo", new JSONObject().put("value", "hi"));
        assertEquals(1, replies.size());
        // echo hands its options back, so the one reply script must carry the same value pair
        // serialised as JSON.
        assertTrue(replies.get(0), replies.get(0).contains("\"value\":\"hi\""));
    }
}
