package link.pplink;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

/**
 * The WebView's chrome client, installed once by MainActivity.onStart.
 */
public class MyBridgeWebChromeClient extends BridgeWebChromeClient {

    public MyBridgeWebChromeClient(Bridge bridge) {
        super(bridge);
    }
}
