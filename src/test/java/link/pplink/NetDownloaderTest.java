package link.pplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetDownloaderTest {
    /**
     * Set in each setup; the plugin has already written this file by the time start returns, which
     * the config test relies on.
     */
    File config;

    @Before
    public void start() throws Exception {
        config = new File(App.start().getExternalCacheDir(), ".downloader.conf");
    }

    @After
    public void stop() {
        App.stop();
    }

    /**
     * Options are flat key/value pairs; the parsed reply object comes back.
     */
    static JSONObject ask(String method, Object... options) throws Exception {
        return App.ask("NetDownloaderPlugin", method, options);
    }

    static String config(File config) throws IOException {
        return new String(Files.readAllBytes(config.toPath()));
    }

    static Object rpc(String method, Object params) throws Exception {
        // Each call opens a fresh connection; setDoOutput makes HttpURLConnection send a POST with
        // the body written below.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:6800/jsonrpc").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(App.json("jsonrpc", "2.0", "id", "1", "method", method, "params", params).toString().getBytes());
        }
        // Only the result member is returned; a JSON-RPC error reply has none, so get would throw
        // JSONException.
        return new JSONObject(new String(connection.getInputStream().readAllBytes())).get("result");
    }

    /** aria2's answer once it listens. */
    static JSONObject version() throws Exception {
        // Up to 50 tries 100 ms apart, about 5 seconds. A refused connection surfaces as
        // IOException and is retried.
        for (int i = 0; i < 50; i++) {
            try {
                return (JSONObject) rpc("aria2.getVersion", new JSONArray());
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("aria2 does not answer");
    }

    @Test
    public void startServerRunsAria2UntilStopped() throws Exception {
        App.call("NetDownloaderPlugin", "addListener", App.json("eventName", "downloader"));
        // Two scripts come back: first the downloader event with alive=true for the listener added
        // above, then the call's own reply carrying state true.
        List<String> sent = App.call("NetDownloaderPlugin", "startServer", null);
        assertTrue(sent.get(0), sent.get(0).contains("alive=true"));
        assertTrue(App.reply(sent.get(1)).getJSONObject("data").getBoolean("state"));
        assertTrue(ask("checkServer").getJSONObject("data").getBoolean("alive"));
        assertTrue(version().has("version"));
        // The global options aria2 reports show check-certificate set to true.
        assertEquals("true", ((JSONObject) rpc("aria2.getGlobalOption", new JSONArray())).getString("check-certificate"));
        // Port 0 lets the system pick a free port. The handler declares and writes exactly 5
        // bytes, which is the length the wait below looks for.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/f.bin", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        web.start();
        File landed = new File(NetDownloaderPlugin.DEFAULT_DOWNLOAD_DIR, "f.bin");
        // Deletes a leftover from an earlier run, so the length check waits for this download.
        landed.delete();
        rpc("aria2.addUri", new JSONArray().put(new JSONArray().put("http://127.0.0.1:" + web.getAddress().getPort() + "/f.bin")));
        // Polls at most 100 times at 100 ms, about 10 seconds, until the file holds all 5 bytes.
        for (int i = 0; i < 100 && landed.length() != 5; i++) {
            Thread.sleep(100);
        }
        web.stop(0);
        assertEquals("hello", new String(Files.readAllBytes(landed.toPath())));
        landed.delete();
        JSONObject stopped = ask("stopServer");
        assertEquals("downloaderStop", stopped.getJSONObject("data").getString("type"));
        assertFalse(ask("checkServer").getJSONObject("data").getBoolean("alive"));
        // Stopping an already stopped server is rejected with the message stopped.
        assertEquals("stopped", ask("stopServer").getJSONObject("error").getString("message"));
    }

    @Test
    public void destroyingTheActivityStopsAria2() throws Exception {
        ask("startServer");
        version();
        // Destroying the activity must end aria2, so only a refused connection passes.
        App.stop();
        try {
            rpc("aria2.getVersion", new JSONArray());
            throw new AssertionError("aria2 still answers");
        } catch (IOException e) {
            // refused: nothing listens any more
        }
    }

    @Test
    public void loadPreparesTheConfigThatSaveMergesAndResetRebuilds() throws Exception {
        String prepared = config(config);
        // The prepared config points dir at the download folder under App.DOWNLOAD and input-file
        // at a session file beside the config.
        assertTrue(prepared, prepared.contains("quiet=true") && prepared.contains("dir=" + App.DOWNLOAD + "/" + NetDownloaderPlugin.DOWNLOAD_FOLDER));
        assertTrue(prepared.contains("input-file=" + config.getParent() + "/.downloader.session"));
        // saveConfig takes several keys per call and number values as well as strings. Keys not
        // sent, such as rpc-listen-port, stay in the merged file.
        assertTrue(ask("saveConfig", "quiet", "false", "header", "A=b").getJSONObject("data").getBoolean("state"));
        assertTrue(ask("saveConfig", "max-concurrent-downloads", 3).getJSONObject("data").getBoolean("state"));
        String saved = config(config);
        assertTrue(saved, saved.contains("quiet=false\n\r") && saved.contains("max-concurrent-downloads=3") && saved.contains("rpc-listen-port=6800"));
        // bt-tracker is never sent, yet the saved file still holds it with an empty value.
        assertTrue(saved, saved.contains("header=A=b\n\r") && saved.contains("bt-tracker=\n\r"));
        assertTrue(ask("resetConfig").getBoolean("success"));
        // Reset restores the prepared text byte for byte.
        assertEquals(prepared, config(config));
        ask("startServer");
        // Resetting while aria2 runs does not stop it.
        assertTrue(ask("resetConfig").getBoolean("success"));
        assertTrue(ask("checkServer").getJSONObject("data").getBoolean("alive"));
        ask("stopServer");
    }

    @Test
    public void copyFileDirectoryEchoAndInfo() throws Exception {
        File from = new File(config.getParent(), "a.txt");
        Files.write(from.toPath(), "abc".getBytes());
        File to = new File(config.getParent(), "b.txt");
        assertTrue(ask("copyFile", "from", from.getPath(), "to", to.getPath()).getBoolean("success"));
        assertEquals("abc", config(to));
        // Copying straight through MyFileUtils onto the existing target with the flag true leaves
        // the same content.
        MyFileUtils.copy(from.getPath(), to.getPath(), App.controller.get(), true);
        assertEquals("abc", config(to));
        // Without to the call fails with less parameters; a missing source fails with No original
        // file.
        assertEquals("less parameters", ask("copyFile", "from", from.getPath()).getJSONObject("error").getString("message"));
        assertEquals("No original file", ask("copyFile", "from", from.getPath() + "x", "to", to.getPath()).getJSONObject("error").getString("message"));
        assertEquals(App.DOWNLOAD + "/" + NetDownloaderPlugin.DOWNLOAD_FOLDER, ask("getDownloadDirectory").getJSONObject("data").getString("directory"));
        assertEquals("hi", ask("echo", "value", "hi").getJSONObject("data").getString("value"));
        // info replies with an empty data object.
        assertEquals(0, ask("info").getJSONObject("data").length());
    }
}
