/*
 * Receives file content from a WebView page over a message-port pair and appends each decoded
 * chunk to the content URI in filePath. init must run first: it keeps one port, sends the other to
 * the page and registers the channel in the static map by id. Every incoming message is answered
 * with "confirm:<bytes>", "fail:<received length>" or "error:<message>". destroy or destroyChannel
 * closes both ports and removes the registry entry.
 */
package link.pplink;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileWriterMessageChannel {
    public WebMessagePort nativePort = null;
    public WebMessagePort h5Port = null;
    public String channelId;

    /**
     * Shared registry that lets destroyChannel find a live channel by its id.
     */
    public static Map<String, FileWriterMessageChannel> channels = new HashMap<>();

    public String filePath;
    private Context context;

    private static final String TAG = "H5MessageChannel";
    public FileWriterMessageChannel(String channelId, String filePath, Context context) {
        this.channelId = channelId;
        this.filePath = filePath;
        this.context = context;
    }

    public void init(WebView webView) {
        WebMessagePort[] ports = webView.createWebMessageChannel();
        // Port 0 stays native for callbacks and replies; port 1 is handed to the page.
        this.nativePort = ports[0];
        this.h5Port = ports[1];
        this.nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                String data = message.getData();
                FileWriterMessage msg = new FileWriterMessage(data);
                Log.d(TAG, ":onMessage size=" + msg.size + ", rxSize=" + msg.rxSize);
                // Only a message whose declared length matches its received length is decoded and
                // written; otherwise the page is told how many characters arrived.
                if (msg.size == msg.rxSize) {
                    try {
                        msg.setBytes();
                        saveFile(msg);
                        postMessageToH5("confirm:" + msg.byteSize);
                    } catch (Exception error) {
                        error.printStackTrace();
                        postMessageToH5("error:" + error.getMessage());
                    }
                } else {
                    postMessageToH5("fail:" + msg.rxSize);
                }
            }
        });
        Log.d(TAG, "start postWebMessage to transfer port");
        // The page receives the port together with the text "__channel#" plus the id, which tells
        // it which channel the port belongs to.
        webView.postWebMessage(new WebMessage("__channel#" + channelId, new WebMessagePort[] { this.h5Port }), Uri.EMPTY);
        channels.put(channelId, this);
    }

    private void postMessageToH5(String msg) {
        Log.d(TAG, "postMessageToH5 msg:: " + msg);
        this.nativePort.postMessage(new WebMessage(msg));
    }

    /**
     * Closes whichever ports exist and drops the registry entry, so later destroyChannel calls
     * with the same id do nothing.
     */
    void destroy(){
        if(this.nativePort != null){
            this.nativePort.close();
        }
        if(this.h5Port != null){
            this.h5Port.close();
        }
        channels.remove(this.channelId);
    }

    private void saveFile(FileWriterMessage msg) throws Exception {
        if (msg.bytes == null || filePath == null) {
            // Returns without writing when there is no decoded data or no target path; the caller
            // still sends a confirm.
            return;
        }
        Uri uri = Uri.parse(filePath);
        OutputStream os = null;
        try {
            // Mode "wa" opens the stream for appending, so successive chunks add to the end of the
            // file instead of replacing it.
            os = context.getContentResolver().openOutputStream(uri, "wa");
            os.write(msg.bytes);
            os.flush();
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public static void destroyChannel(String channelToken) throws Exception {
        FileWriterMessageChannel channel = channels.get(channelToken);
        if (channel != null) {
            channel.destroy();
        }
    }
}
