/*
 * Runs aria2c, shipped as libaria2c.so in the app's native library directory, as a child process
 * with RPC enabled, and keeps its key=value config in the external cache directory. load fills the
 * static path fields, creates the download folder and calls initConfig. On first run, initConfig
 * copies the config, session, tracker and DHT files from assets, renames the config and writes the
 * merged settings through saveConfig. JS calls start, stop, check and reset the one aria2Process
 * field, and isAlive reads its state. resetConfig stops a running process, deletes and regenerates
 * every file, then starts the process again.
 */
package link.pplink;

import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registers the plugin with Capacitor and groups both external storage permissions under the alias
 * storage.
 */
@CapacitorPlugin(
    name = "NetDownloaderPlugin",
    permissions = {
        @Permission(alias = "storage", strings = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE })
    }
)
public class NetDownloaderPlugin extends Plugin {

    static final String tag = "DownloaderPlugin";
    // These static fields are filled in by load, so any method that builds a path from them needs
    // load to have run.
    static String aria2Dir;
    static final String aria2Name = "libaria2c.so";
    static String aria2Path;
    static String configDir;
    // Folder name under the Downloads directory; load replaces it when the bridge config appName
    // equals pplink, ignoring case.
    static String DOWNLOAD_FOLDER = "PPzhilian";
    static String DOWNLOAD_DIRECTORY;
    // Asset name copied on first run and then renamed to DOWNLOADER_CONFIG_NAME, which is the file
    // aria2 is started with.
    static final String DEFAULT_CONFIG_NAME = ".aria2.conf";
    static final String DOWNLOADER_CONFIG_NAME = ".downloader.conf";
    static String DEFAULT_DOWNLOAD_DIR;

    // The single running child process, or null; isAlive treats null as not running, and
    // stopServer(PluginCall) sets it back to null after a stop.
    private Process aria2Process = null;

    @Override
    public void load() {
        super.load();
        Log.d(tag, "load");
        try {
            String appName = this.getBridge().getConfig().getString("appName");
            if (appName != null && appName.equalsIgnoreCase("pplink")) {
                DOWNLOAD_FOLDER = "PPLink";
            }
            // aria2Path points at the installed copy of libaria2c.so inside the native library
            // directory.
            aria2Dir = this.getContext().getApplicationInfo().nativeLibraryDir;
            aria2Path = new File(aria2Dir, aria2Name).getAbsolutePath();
            // getExternalCacheDir returns null when shared storage is unavailable, and the
            // resulting exception lands in the catch below.
            configDir = getContext().getExternalCacheDir().getAbsolutePath();
            // Before Android 10 the Downloads directory comes from Environment; from Android 10
            // on, the path is written out literally.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                DEFAULT_DOWNLOAD_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + DOWNLOAD_FOLDER;
            } else {
                DEFAULT_DOWNLOAD_DIR = "/storage/emulated/0/Download/" + DOWNLOAD_FOLDER;
            }
            DOWNLOAD_DIRECTORY = DEFAULT_DOWNLOAD_DIR;
            File defaultDirectory = new File(DEFAULT_DOWNLOAD_DIR);

            // mkdir creates only the last level, so the Downloads parent must already exist.
            if (!defaultDirectory.exists()) {
                defaultDirectory.mkdir();
            }
            // The result is only logged, so load carries on even if preparing a file failed.
            boolean initialized = initConfig();
            Log.d(tag, "aria2 init:" + initialized);
        } catch (Exception e) {
            Log.e(tag, String.valueOf(e.getMessage()));
            emitErrorEvent(e);
        }

    }

    @Override
    protected void handleOnDestroy() {
        // The child process is stopped only while it runs; errors from the stop are printed and
        // swallowed.
        boolean alive = isAlive();
        if (alive) {
            try {
                stopServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    // Returns at once when .downloader.conf exists, so assets are copied only on first run or
    // after resetConfig deletes that file. The result ANDs each file preparation with the rename;
    // the saveConfig result is only logged.
    private boolean initConfig() {
        File conf = new File(configDir + "/" + DOWNLOADER_CONFIG_NAME);
        boolean result = true;
        if (conf.exists()) return true;
        String[] files = new String[]{DEFAULT_CONFIG_NAME, ".downloader.session", "trackers.txt", "dht.dat", "dht6.dat"};
        for (String file : files) {
            // &= does not short-circuit, so every file is attempted even after one fails.
            result &= prepareAria2File(configDir, file);
        }
        File config = new File(configDir + "/" + DEFAULT_CONFIG_NAME);
        // The non-short-circuit & makes the rename run even when an earlier file failed.
        result = config.renameTo(conf) & result;
        File trackers = new File(configDir + "/trackers.txt");
        ArrayList<String> trackerList = new ArrayList<>();
        if (trackers.exists()) {
            try {
                FileInputStream inputStream = new FileInputStream(trackers);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line = br.readLine();
                while (line != null) {
                    line = line.trim();
                    if (!line.equals("")) trackerList.add(line);
                    line = br.readLine();
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder trackerString = new StringBuilder();
        Iterator<String> iterator = trackerList.iterator();
        while (iterator.hasNext()) {
            String tracker = iterator.next();
            trackerString.append(tracker);
            if (iterator.hasNext()) trackerString.append(",");
        }
        // These keys override same-named keys from the renamed asset config. The session file is
        // both the input file and the save file, so downloads saved on exit are read back on the
        // next start.
        JSObject configJson = new JSObject();
        configJson.put("dir", DEFAULT_DOWNLOAD_DIR);
        configJson.put("save-session", configDir + "/.downloader.session");
        configJson.put("input-file", configDir + "/.downloader.session");
        configJson.put("dht-file-path", configDir + "/dht.dat");
        configJson.put("dht-file-path6", configDir + "/dht6.dat");
        configJson.put("bt-tracker", trackerString.toString());
        boolean saved = saveConfig(configJson);
        Log.d("prepare config, saveConfig", String.valueOf(saved));
        return result;
    }

    // Deletes all six files, including the renamed config, so initConfig no longer returns early
    // and rebuilds everything. Delete results are ignored, so this returns false only when an
    // exception is thrown.
    private boolean resetConfig() {
        try {
            String[] files = new String[]{DEFAULT_CONFIG_NAME, DOWNLOADER_CONFIG_NAME, ".downloader.session", "trackers.txt", "dht.dat", "dht6.dat"};
            for (String file : files) {
                File f = new File(configDir + "/" + file);
                if (f.exists()) f.delete();
            }
            initConfig();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Merges config into the existing file. Each line splits at its first '=', so values may
    // contain '='. Lines without '=' are dropped. The LinkedHashMap keeps file order: existing
    // keys stay in place with new values, and new keys go at the end. A file holding dir=/a merged
    // with {dir:"/b", x:1} becomes dir=/b then x=1.
    private boolean saveConfig(JSObject config) {
        File conf = new File(configDir + "/" + DOWNLOADER_CONFIG_NAME);
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            if (!conf.exists()) {
                if (!conf.createNewFile()) {
                    throw new Exception("create config file error");
                }
            } else {
                FileInputStream inputStream = new FileInputStream(conf);
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line = br.readLine();
                while (line != null) {
                    line = line.trim();
                    if (!line.equals("")) {
                        String[] keyValue = line.split("=", 2);
                        if (keyValue.length == 2) {
                            map.put(keyValue[0], keyValue[1]);
                        }
                    }
                    line = br.readLine();
                }
                br.close();
            }
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // String.valueOf writes numbers and booleans from JS as text.
                map.put(k, String.valueOf(config.get(k)));
            }

            // FileWriter truncates, so the whole file is rewritten from the map.
            FileWriter wr = new FileWriter(conf);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                wr.append(entry.getKey()).append("=").append(entry.getValue()).append("\n\r");
            }
            wr.flush();
            wr.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //检查文件是否存在，不存在则从资源复制一份或新建空文件
    private boolean prepareAria2File(String dir, String filename) {
        String path = dir + "/" + filename;
        File file = new File(path);
        if (file.exists()) return true;
        AssetManager assets = getContext().getAssets();
        if (!file.exists()) {
            try {
                // Any error while listing the asset folder counts as not found, so an empty file
                // is created instead.
                boolean findInAsset = checkFileInAsset(assets, "aria2", filename);
                if (findInAsset) {
                    return MyFileUtils.copyFileFromAsset(assets, "aria2/" + filename, path);
                } else {
                    return file.createNewFile();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean checkFileInAsset(AssetManager assets, String dir, String filename) {
        try {
            String[] list = assets.list(dir);
            for (int i = 0; i < list.length; i++) {
                if (filename.equals(list[i])) return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    private boolean startServer() throws IOException, InterruptedException {
        try {
            String cmd = aria2Path + " --enable-rpc=true --conf-path=" + configDir + "/" + DOWNLOADER_CONFIG_NAME;
            aria2Process = Runtime.getRuntime().exec(cmd);
            // All three pipe ends are closed at once, so the plugin neither reads aria2's output
            // nor writes to it.
            aria2Process.getInputStream().close();
            aria2Process.getErrorStream().close();
            aria2Process.getOutputStream().close();
            // The 200 ms pause lets a process that exits at once, for example on a bad config,
            // show up as not alive in the returned result.
            Thread.sleep(200);
            return isAlive();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Resolves state true even if the process died within 200 ms; real liveness is only in the
    // downloaderStart event message. Calling this while a process runs starts another and
    // overwrites aria2Process.
    @PluginMethod
    public void startServer(PluginCall call) {
        Log.d(getLogTag(), "start");
        try {
            boolean result = startServer();
            JSObject event = new JSObject();
            event.put("type", "downloaderStart");
            event.put("message", "alive=" + result);
            // The third argument goes to notifyListeners, which in Capacitor keeps the event until
            // a listener receives it.
            emitJsEvent("downloader", event, true);
            JSObject ret = new JSObject();
            ret.put("state", true);
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Throws "stopped" when nothing runs. After destroy it polls once a second: wait goes from 10
    // to -1, so "time out" comes after 10 sleeps of about 10 s in all.
    private boolean stopServer() throws Exception {
        try {
            if (!isAlive()) throw new Exception("stopped");
            aria2Process.destroy();
            int wait = 10;
            while (isAlive()) {
                wait--;
                if (wait < 0) throw new Exception("time out");
                Thread.sleep(1000);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @PluginMethod
    public void stopServer(PluginCall call) {
        isAlive();
        try {
            stopServer();
            // exitValue is read only after stopServer has confirmed the exit. If stopServer
            // throws, the call is rejected with its message.
            int value = aria2Process.exitValue();
            aria2Process = null;
            JSObject event = new JSObject();
            event.put("type", "downloaderStop");
            event.put("code", value);
            emitJsEvent("downloader", event, false);
            call.resolve(event);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void saveConfig(PluginCall call) {
        try {
            boolean r = saveConfig(call.getData());
            JSObject ret = new JSObject();
            ret.put("state", r);
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void checkServer(PluginCall call) {
        try {
            JSObject alive = new JSObject();
            alive.put("alive", this.isAlive());
            call.resolve(alive);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void resetConfig(PluginCall call) {
        // When aria2 runs, this waits without a limit for it to exit, resets the files and starts
        // it again. When it does not run, this only resets the files.
        boolean isAlive = isAlive();
        try {
            if (isAlive) {
                aria2Process.destroy();
                while (this.isAlive()) {
                    Thread.sleep(1000);
                }
                if (!resetConfig()) {
                    throw new Exception("resetConfig fail");
                }
                if (startServer()) {
                    call.resolve();
                } else {
                    throw new Exception("resetConfig success, restart server fail");
                }
            } else {
                if (resetConfig()) {
                    call.resolve();
                } else {
                    throw new Exception("resetConfig fail");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    private boolean isAlive() {
        if (aria2Process != null) {
            return aria2Process.isAlive();
        } else {
            return false;
        }
    }


    // Resolves an empty object.
    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        call.resolve(ret);
    }


    @PluginMethod
    public void copyFile(PluginCall call) {
        try {
            String from = call.getString("from");
            String to = call.getString("to");
            // Both paths are required; a missing or empty one rejects with "less parameters".
            if (from == null || from.isEmpty()) throw new Exception("less parameters");
            if (to == null || to.isEmpty()) throw new Exception("less parameters");
            MyFileUtils.copy(from, to, getContext(), false);
            call.resolve();
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void getDownloadDirectory(PluginCall call) {
        JSObject ret = new JSObject();
        // Holds null if load failed before setting it.
        ret.put("directory", DOWNLOAD_DIRECTORY);
        call.resolve(ret);
    }


    // Passes false as the third argument to notifyListeners.
    public void emitJsEvent(String type, JSObject obj) {
        emitJsEvent(type, obj, false);
    }

    public void emitJsEvent(String type, JSObject obj, boolean backgroundRun) {
        notifyListeners(type, obj, backgroundRun);
    }

    // The event message is null when the exception has none.
    public void emitErrorEvent(Exception e) {
        JSObject ret = new JSObject();
        ret.put("message", e.getMessage());
        emitJsEvent("error", ret);
    }
}
