/*
 * Robolectric tests of FilePickerPlugin's storage calls on a t folder under Download, served by
 * the external storage provider that App.start registers. start() rebuilds a.txt ("aaa"),
 * sub/b.txt ("b") and c.png ("cc") before each test, and stop() removes them again, so sizes and
 * listings are fixed. The static helpers write files, send one call and unpack its data or error
 * message, and join node names; FilePickerShareTest reuses them. Folders are addressed as document
 * uris under ROOT, as fake uris (a root, "/#/", then a relative path), as file uris or as plain
 * paths.
 */
package link.pplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
    static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADownload";
    /**
     * The document uri of Download inside TREE; appending %2F and a name reaches a child, so ROOT
     * + "%2Ft" is Download/t.
     */
    static final String ROOT = TREE + "/document/primary%3ADownload";
    static final File DIR = new File(App.DOWNLOAD, "t");

    @Before
    public void start() throws Exception {
        // Deleted before writing so leftovers from an aborted run cannot change counts or sizes.
        deleteAll(DIR);
        write("t/a.txt", "aaa");
        write("t/sub/b.txt", "b");
        write("t/c.png", "cc");
        App.start();
    }

    @After
    public void stop() {
        App.stop();
        deleteAll(DIR);
    }

    /**
     * Depth-first, so each directory is already empty when it is deleted; a plain or missing file
     * has no children to visit, and a failed delete is ignored.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /**
     * The name is relative to Download; missing parent folders are created and an existing file is
     * overwritten.
     */
    static File write(String name, String text) throws Exception {
        File file = new File(App.DOWNLOAD, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static JSONObject ask(String method, Object... options) throws Exception {
        return App.ask("FilePickerPlugin", method, options);
    }

    /**
     * Asserts success and returns the data, or an empty object when the reply has none, so callers
     * can read both the same way.
     */
    static JSONObject data(String method, Object... options) throws Exception {
        JSONObject reply = ask(method, options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    static String error(String method, Object... options) throws Exception {
        JSONObject reply = ask(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Names joined by commas in array order; an empty array gives "".
     */
    static String names(JSONArray nodes) throws Exception {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < nodes.length(); i++) {
            names.append(i == 0 ? "" : ",").append(nodes.getJSONObject(i).getString("name"));
        }
        return names.toString();
    }

    @Test
    public void initMakesTheDownloadFolder() throws Exception {
        File folder = new File(App.DOWNLOAD, FilePickerPlugin.DOWNLOAD_FOLDER);
        // Removed first so init has to create it.
        deleteAll(folder);
        assertTrue(ask("init").getBoolean("success"));
        assertTrue(folder.isDirectory());
        assertEquals(folder.getPath(), data("getDownloadDirectory").getString("directory"));
        deleteAll(folder);
        // setDefaultDownloadFolder creates the folder again and answers the tree path with the
        // colon decoded, "/tree/primary:Download/" followed by the folder.
        assertEquals("/tree/primary:Download/" + FilePickerPlugin.DOWNLOAD_FOLDER, data("setDefaultDownloadFolder").getString("uri"));
        assertTrue(folder.isDirectory());
    }

    @Test
    public void initAsksForStorage() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // With storage denied, init asks for it; the user's refusal ends in "no permission", the
        // grant in success.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        App.call("FilePickerPlugin", "init", null);
        App.answerPermissions(false, storage);
        assertEquals("no permission", App.lastReply().getJSONObject("error").getString("message"));
        App.call("FilePickerPlugin", "init", null);
        App.answerPermissions(true, storage);
        assertTrue(App.lastReply().getBoolean("success"));
    }

    @Test
    public void statFindsARelativeUrlUnderARoot() throws Exception {
        // url is relative to the root tree: t/sub/b.txt is the one-byte b.txt, typed text/plain.
        JSONObject node = data("stat", "root", TREE, "url", "t/sub/b.txt");
        assertEquals("b.txt", node.getString("name"));
        assertEquals("text/plain", node.getString("type"));
        assertEquals(1, node.getInt("size"));
        assertEquals("dir", data("stat", "root", TREE, "url", "t/sub").getString("type"));
        // A missing entry fails with "open fail", and a url without a root is refused.
        assertEquals("open fail", error("stat", "root", TREE, "url", "t/none.txt"));
        assertEquals("No url or root", error("stat", "url", "t/a.txt"));
    }

    @Test
    public void lsDirSortsAndPages() throws Exception {
        String t = ROOT + "%2Ft";
        // Sorting by name gives a.txt, c.png, sub; "-name" reverses it.
        assertEquals("a.txt,c.png,sub", names(data("lsDir", "path", t, "sort", "name").getJSONArray("value")));
        assertEquals("sub,c.png,a.txt", names(data("lsDir", "path", t, "sort", "-name").getJSONArray("value")));
        // offset 1 skips the first entry of the descending order and size 2 keeps the next two,
        // a.txt (3 bytes) before c.png (2).
        assertEquals("a.txt,c.png", names(data("lsDir", "path", t, "sort", "-size", "offset", 1, "size", 2).getJSONArray("value")));
        // The type sort compares type strings: "dir" < "image/png" < "text/plain", so sub, c.png,
        // a.txt.
        assertEquals("sub,c.png,a.txt", names(data("lsDir", "path", t, "sort", "type").getJSONArray("value")));
        JSONObject sub = data("lsDir", "path", t, "sort", "name", "offset", 2).getJSONArray("value").getJSONObject(0);
        assertEquals("dir", sub.getString("type"));
        // An offset of 3, past the last entry, gives an empty list rather than an error.
        assertEquals(0, data("lsDir", "path", t, "offset", 3).getJSONArray("value").length());
        // a fake uri: the root, then the relative path after the root's document id
        assertEquals("b.txt", names(data("lsDir", "path", ROOT + "/#/%2Ft%2Fsub").getJSONArray("value")));
        assertEquals("b.txt", names(data("lsDir", "path", TREE + "/#/%2Ft%2Fsub").getJSONArray("value")));
        // A file's document uri is refused as a directory.
        assertEquals("directory no exist", error("lsDir", "path", ROOT + "%2Ft%2Fa.txt"));
        assertEquals("No path", error("lsDir"));
    }

    @Test
    public void lsDirSortsManyEqualKeys() throws Exception {
        for (int i = 0; i < 64; i++) {
            // 64 files whose sizes cycle through 0 to 4 bytes (i % 5) and whose times cycle
            // through 0, 1000000 and 2000000 ms (i % 3), so every key repeats many times.
            write("t/many/f" + i, "xxxx".substring(0, i % 5));
            new File(App.DOWNLOAD, "t/many/f" + i).setLastModified(1000000L * (i % 3));
        }
        for (String sort : new String[]{"size", "-size", "lastModified", "type"}) {
            // size 0 returns all 64 entries.
            JSONArray nodes = data("lsDir", "path", ROOT + "%2Ft%2Fmany", "sort", sort, "size", 0).getJSONArray("value");
            assertEquals(64, nodes.length());
            String key = sort.replace("-", "");
            for (int i = 1; i < nodes.length(); i++) {
                // Keys are compared as strings; with single-digit sizes and these three times,
                // string order matches numeric order.
                int order = nodes.getJSONObject(i - 1).getString(key).compareTo(nodes.getJSONObject(i).getString(key));
                // Between neighbours, a descending sort must never rise and an ascending one never
                // fall.
                assertTrue(sort, sort.startsWith("-") ? order >= 0 : order <= 0);
            }
        }
    }

    @Test
    public void getFileNodePlainDeepAndMany() throws Exception {
        // Without deep, a directory node lists its three direct children.
        JSONObject node = data("getFileNode", "path", ROOT + "%2Ft");
        assertEquals("dir", node.getString("type"));
        assertEquals(3, node.getJSONArray("children").length());
        // deep also fills the children of child directories, so sub lists b.txt.
        JSONObject deep = data("getFileNode", "path", ROOT + "/#/%2Ft", "deep", true);
        JSONArray children = deep.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (children.getJSONObject(i).getString("name").equals("sub")) {
                assertEquals("b.txt", names(children.getJSONObject(i).getJSONArray("children")));
            }
        }
        // getFileNodes answers the nodes in the order of the paths, here a document uri and a fake
        // uri.
        JSONArray list = data("getFileNodes", "paths", new JSONArray().put(ROOT + "%2Ft%2Fa.txt").put(ROOT + "/#/%2Ft%2Fsub%2Fb.txt"))
                .getJSONArray("list");
        assertEquals("a.txt,b.txt", names(list));
        assertEquals("No paths", error("getFileNodes"));
    }

    @Test
    public void copyToFakeUriMakesTheFolders() throws Exception {
        String from = new File(DIR, "a.txt").getPath();
        // The fake uri names t/new/d.txt although new does not exist; the folder is created and
        // the real document uri of d.txt is returned.
        String uri = data("copyToFakeUri", "from", from, "to", ROOT + "/#/t%2Fnew%2Fd.txt").getString("uri");
        assertEquals(ROOT + "%2Ft%2Fnew%2Fd.txt", uri);
        assertEquals("aaa", new String(Files.readAllBytes(new File(DIR, "new/d.txt").toPath())));
        // A document uri works as the source too, and the existing d.txt is overwritten with "b".
        data("copyToFakeUri", "from", ROOT + "%2Ft%2Fsub%2Fb.txt", "to", ROOT + "/#/t%2Fnew%2Fd.txt");
        assertEquals("b", new String(Files.readAllBytes(new File(DIR, "new/d.txt").toPath())));
        // A missing source fails with "from file not exist"; a call without to fails with "less
        // parameters".
        assertEquals("from file not exist", error("copyToFakeUri", "from", from + "x", "to", ROOT + "/#/t%2Fe.txt"));
        assertEquals("less parameters", error("copyToFakeUri", "from", from));
    }

    @Test
    public void getThumbnailAsPathAndBase64() throws Exception {
        File png = new File(DIR, "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 200 by 100 PNG for the thumbnail to be made from.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // type "path" answers the path of a thumbnail file; the default answers a data url.
        String path = data("getThumbnail", "path", png.getPath(), "type", "path").getString("thumbnail");
        assertTrue(path, new File(path).isFile());
        assertTrue(data("getThumbnail", "path", png.getPath()).getString("thumbnail").startsWith("data:image/png;base64,"));
        // A file uri works too, and the name p.jpg makes the data url JPEG although the file is
        // PNG.
        String big = data("getThumbnail", "path", Uri.fromFile(png).toString(), "width", 150, "name", "p.jpg").getString("thumbnail");
        assertTrue(big.startsWith("data:image/jpeg;base64,"));
        // A missing file answers an empty thumbnail rather than an error.
        assertEquals("", data("getThumbnail", "path", new File(DIR, "none.png").getPath()).getString("thumbnail"));
        assertEquals("No path", error("getThumbnail"));
    }

    @Test
    public void checkAppStorageAndClearCache() throws Exception {
        // For a file uri the answered path is the file's folder, with available, size and free
        // alongside; without path it is the external storage directory.
        JSONObject storage = data("checkAppStorage", "path", Uri.fromFile(new File(DIR, "a.txt")).toString());
        assertEquals(DIR.getPath(), storage.getString("path"));
        assertTrue(storage.has("available") && storage.has("size") && storage.has("free"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), data("checkAppStorage").getString("path"));
        File cache = App.controller.get().getExternalCacheDir();
        File download = new File(cache, "x.download.12");
        File kept = new File(cache, "x.txt");
        // clearCache removes x.download.12 from the external cache and leaves x.txt.
        assertTrue(download.createNewFile() && kept.createNewFile());
        data("clearCache");
        assertFalse(download.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void searchFilesStreamsThenEnds() throws Exception {
        JSONArray paths = new JSONArray().put(App.json("path", ROOT + "%2Ft", "relativePath", "t"));
        // b.txt is found for the words "b TX", whose case differs from its .txt.
        List<String> sent = App.call("FilePickerPlugin", "searchFiles", App.json("name", "b TX", "paths", paths));
        // Matches arrive later from the search, so this polls up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && App.scripts.size() < sent.size() + 2; i++) {
            Thread.sleep(50);
            App.drain();
        }
        List<String> scripts = App.scripts.subList(App.scripts.size() - 2, App.scripts.size());
        // Each match is sent with save true and a relativePath built on the given "t"; the last
        // message, without data, ends the stream.
        JSONObject found = App.reply(scripts.get(0));
        assertEquals("t/sub/b.txt", found.getJSONObject("data").getJSONObject("data").getString("relativePath"));
        assertTrue(found.getBoolean("save"));
        assertFalse(App.reply(scripts.get(1)).has("data"));
        // the words are plain text: "u." is in no name, though "sub" would match it as a pattern
        int before = App.scripts.size();
        App.call("FilePickerPlugin", "searchFiles", App.json("name", "u.", "paths", paths));
        for (int i = 0; i < 100 && App.scripts.size() == before; i++) {
            Thread.sleep(50);
            App.drain();
        }
        assertFalse(App.reply(App.scripts.get(before)).has("data"));
        // A call without paths fails with "no name or paths".
        assertEquals("no name or paths", error("searchFiles", "name", "a"));
    }

    @Test
    public void cancelSearchEndsTheStream() throws Exception {
        // 300 matching files keep the search busy long enough for the cancel to reach it.
        for (int i = 0; i < 300; i++) {
            write("t/many/m" + i + ".txt", "m");
        }
        // App.call increments callbackId before sending, so the search's call id is the next
        // value.
        String callId = String.valueOf(App.callbackId + 1);
        App.call("FilePickerPlugin", "searchFiles", App.json("name", "m", "paths",
                new JSONArray().put(App.json("path", ROOT + "%2Ft%2Fmany", "relativePath", ""))));
        assertTrue(data("cancelSearch", "callId", callId).length() == 0);
        int found = -1;
        // Loops until no new script arrives within 500 ms.
        while (found != App.scripts.size()) {
            found = App.scripts.size();
            Thread.sleep(500);
            App.drain();
        }
        found = 0;
        for (String script : App.scripts) {
            found += script.contains("relativePath") ? 1 : 0;
        }
        // Fewer than 300 results show the search stopped early, and it still ends with a message
        // without data.
        assertTrue("found " + found, found < 300);
        assertFalse(App.lastReply().has("data"));
        assertEquals("no callId", error("cancelSearch"));
    }
}
