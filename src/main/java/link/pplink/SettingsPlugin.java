/*
 * Exposes WebView and window settings to JS through echo, setDebug and setNavigationBackground.
 * echo doubles as a probe: the value "mixedContent" clears the WebView cache on the UI thread and
 * returns its mixed-content mode. setDebug toggles WebView remote debugging, and
 * setNavigationBackground paints the navigation bar. Each of them posts its WebView or window work
 * to the main thread.
 */
package link.pplink;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.WebColor;

import java.util.Locale;

@CapacitorPlugin(name = "SettingsPlugin", permissions = {})
public class SettingsPlugin extends Plugin {

    static final String tag = "link.pplink." + SettingsPlugin.class.getSimpleName();

    @Override
    public void load() {
        super.load();
        Log.d(tag, "load");
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value", "");
        // Any other value is echoed back, and a missing value comes back as "".
        if (value.equals("mixedContent")) {
            this.getBridge().getActivity().runOnUiThread(() -> {
                WebView wv = this.getBridge().getWebView();
                // true also deletes the cache files on disk. The returned mode is a WebSettings
                // constant: 0 always allow, 1 never allow, 2 compatibility.
                wv.clearCache(true);
                int mixedContentMode = wv.getSettings().getMixedContentMode();
                JSObject ret = new JSObject();
                ret.put("value", mixedContentMode);
                call.resolve(ret);
            });
        } else {
            JSObject ret = new JSObject();
            ret.put("value", value);
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void setDebug(PluginCall call) {
        Log.d(tag, "setDebug");
        Boolean debug = call.getBoolean("debug", false);
        // getBoolean returns a Boolean, so null is treated as false.
        boolean debugArg = (debug != null) && debug;
        this.getBridge().executeOnMainThread(() -> {
            WebView.setWebContentsDebuggingEnabled(debugArg);
        });
        // Resolves at once, before the posted toggle has run.
        call.resolve();
    }

    /**
     * Set the navigation bar background color
     */
    @PluginMethod
    public void setNavigationBackground(PluginCall call) {
        Log.d(tag, "setNavigationBackground");
        try {
            String color = call.getString("color");

            if (color == null) {
                call.reject("Color must be provided");
                return;
            }

            getBridge().executeOnMainThread(
                    () -> {
                        try {
                            // The color is upper-cased before parsing, so "#ff0000" is read as
                            // "#FF0000"; a bad string throws IllegalArgumentException and the call
                            // is rejected.
                            int c = WebColor.parseColor(color.toUpperCase(Locale.ROOT));

                            Window w = this.getActivity().getWindow();
                            // setNavigationBarColor takes effect only when the window draws the
                            // system bar backgrounds.
                            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            w.setNavigationBarColor(c);
                            call.resolve();
                        } catch (IllegalArgumentException ex) {
                            call.reject("Invalid color provided. Must be a hex string (ex: #ff0000");
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }
}
