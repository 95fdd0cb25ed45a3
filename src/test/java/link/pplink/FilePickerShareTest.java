/*
 * Robolectric tests of FilePickerPlugin's share, pick, open and channel-write calls, each run on
 * an activity started by App.start and driven by App.call or App.ask, with App.answer delivering
 * the picker's or user's result. files() rebuilds a t folder under Download before each test, and
 * stop() destroys the activity and deletes that folder again. Shares first pass through
 * IntentHandlerActivity via forwarded, so MainActivity receives the intent that activity builds.
 * Results are read back from the scripts the bridge sends to the page.
 */
package link.pplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class FilePickerShareTest {
    /**
     * Tree uri of the Download folder in the storage provider that App.start registers; appending
     * %2F and a name gives the tree of a folder below it.
     */
    static final String TREE = FileStorageTest.TREE;
    /**
     * Only resolvable once sharedFilesAndTextWaitForReady registers OtherApp under the authority
     * other.app.
     */
    static final Uri NOTE = Uri.parse("content://other.app/note");
    File a;
    File b;

    /** Another app's provider, sharing one note. */
    public static class OtherApp extends ContentProvider {
        /**
         * files() writes "note!" here, so the size the provider reports is 5.
         */
        static final File NOTE = new File(App.DOWNLOAD, "t/other-note");

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query answers one row with just the display name and size columns, whatever
            // projection or selection is passed; these are the columns SharedFileNode.toJs reads.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"note.txt", NOTE.length()});
            return cursor;
        }

        /**
         * This mime becomes the shared note's type, asserted as text/plain.
         */
        public String getType(Uri uri) {
            return "text/plain";
        }

        /**
         * Any requested mode opens the backing file read-only.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(NOTE, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report no rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void files() throws Exception {
        // Clearing first means sizes and listings never depend on what an earlier aborted run left
        // behind.
        FileStorageTest.deleteAll(FileStorageTest.DIR);
        a = FileStorageTest.write("t/a.txt", "aaa");
        // The texts fix the sizes: a.txt is 3 bytes, b.png 2.
        b = FileStorageTest.write("t/b.png", "bb");
        FileStorageTest.write("t/other-note", "note!");
    }

    @After
    public void stop() {
        App.stop();
        FileStorageTest.deleteAll(FileStorageTest.DIR);
    }

    /** What IntentHandlerActivity hands on to the launch activity for a share from another app. */
    static Intent forwarded(Intent share) {
        // setup runs the handler's lifecycle; by the time it returns the handler must have started
        // the next activity and be finishing.
        Activity handler = Robolectric.buildActivity(IntentHandlerActivity.class, share).setup().get();
        assertTrue(handler.isFinishing());
        return shadowOf(handler).getNextStartedActivity();
    }

    /**
     * Finds the first script that fires the named event on document, or null when it was never
     * sent.
     */
    static String document(String event) {
        for (String script : App.scripts) {
            // Matches the event name in quotes followed by the "document" target, as the script
            // writes them.
            if (script.contains("\"" + event + "\", \"document\"")) {
                return script;
            }
        }
        return null;
    }

    @Test
    public void sharedFilesAndTextWaitForReady() throws Exception {
        // Registered before the share so the resolver calls in SharedFileNode reach this provider.
        Robolectric.setupContentProvider(OtherApp.class, "other.app");
        // The text keeps its surrounding spaces here; the page receives it trimmed to "hello".
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, " hello ")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a), NOTE)));
        Intent launch = forwarded(share);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        App.start(launch);
        // Until the page calls ready nothing is dispatched, and both shared uris wait in
        // sharedCache.
        assertNull(document("share-files"));
        assertEquals(2, FilePickerPlugin.sharedCache.size());
        // ready flushes the cache: share-files and share-text are sent and sharedCache empties.
        App.ask("FilePickerPlugin", "ready");
        String files = document("share-files");
        // a.txt is a file uri, so its node comes from the file: name a.txt and size 3 from "aaa".
        assertTrue(files, files.contains("\"name\":\"a.txt\"") && files.contains("\"size\":3"));
        // The note comes through OtherApp's columns: name note.txt, size 5, and type text/plain,
        // with the slash escaped as JSONObject writes it.
        assertTrue(files, files.contains("\"name\":\"note.txt\"") && files.contains("\"size\":5") && files.contains("\"type\":\"text\\/plain\""));
        assertTrue(document("share-text").contains("{\"value\":\"hello\"}"));
        assertTrue(FilePickerPlugin.sharedCache.isEmpty());
        // once ready, a share reaching the running activity goes straight to the page
        App.controller.newIntent(forwarded(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b))));
        App.drain();
        assertTrue(App.scripts.get(App.scripts.size() - 1).contains("b.png"));
    }

    @Test
    public void theStreamTakesPrecedenceOverTheDataUri() {
        // With data b and stream a, the stream a is the uri forwarded.
        Intent both = new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a));
        assertEquals(Uri.fromFile(a), forwarded(both).getParcelableExtra(Intent.EXTRA_STREAM));
        // With no stream extra, the data uri b is forwarded as the stream.
        Intent send = new Intent(Intent.ACTION_SEND, Uri.fromFile(b)).putExtra(Intent.EXTRA_TEXT, "x");
        assertEquals(Uri.fromFile(b), forwarded(send).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * The tests index these grants in the order the picks were made.
     */
    static List<UriPermission> persisted() {
        return App.controller.get().getContentResolver().getPersistedUriPermissions();
    }

    @Test
    public void pickFilesOneSeveralOrNone() throws Exception {
        App.start();
        App.call("FilePickerPlugin", "pickFiles", null);
        // A single picked file arrives as the result intent's data.
        Intent picker = App.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker allows several files even when no options are given.
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Without writable the persisted grant is read-only.
        assertFalse(persisted().get(0).isWritePermission());
        assertEquals("a.txt", App.lastReply().getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("name"));
        Uri doc = Uri.parse(TREE + "/document/primary%3ADownload%2Ft%2Fb.png");
        // Several picks arrive as ClipData, here a file uri and a document uri for t/b.png mixed,
        // and the files come back in clip order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
        clip.addItem(new ClipData.Item(doc));
        App.call("FilePickerPlugin", "pickFiles", App.json("writable", true));
        Intent several = new Intent();
        several.setClipData(clip);
        App.answer(Activity.RESULT_OK, several);
        JSONArray files = App.lastReply().getJSONObject("data").getJSONArray("files");
        assertEquals("a.txt,b.png", FileStorageTest.names(files));
        assertEquals(2, persisted().size());
        // writable true made the new grant writable; it is the second persisted entry.
        assertTrue(persisted().get(1).isWritePermission());
        App.call("FilePickerPlugin", "pickFiles", null);
        App.answer(Activity.RESULT_CANCELED, null);
        JSONObject cancelled = App.lastReply();
        // A cancelled picker still succeeds, just without data.
        assertTrue(cancelled.getBoolean("success") && !cancelled.has("data"));
    }

    @Test
    public void pickDirectoriesAndFolder() throws Exception {
        App.start();
        // Tree uri of Download/t.
        Uri tree = Uri.parse(TREE + "%2Ft");
        // initPath reaches the picker as EXTRA_INITIAL_URI, and writable again persists a writable
        // grant.
        App.call("FilePickerPlugin", "pickDirectories", App.json("writable", true, "initPath", TREE));
        Intent picker = App.answer(Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals(Uri.parse(TREE), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // The picked tree is answered as a dir node named t inside a directories array.
        JSONObject directory = App.lastReply().getJSONObject("data").getJSONArray("directories").getJSONObject(0);
        assertEquals("dir", directory.getString("type"));
        assertEquals("t", directory.getString("name"));
        assertTrue(persisted().get(0).isWritePermission());
        // pickFolder answers a single directory whose path is the picked tree uri itself.
        App.call("FilePickerPlugin", "pickFolder", null);
        App.answer(Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject folder = App.lastReply().getJSONObject("data").getJSONObject("directory");
        assertEquals("t", folder.getString("name"));
        assertEquals(tree.toString(), folder.getString("path"));
    }

    @Test
    public void openFileAndDirectory() throws Exception {
        Activity activity = App.start();
        Uri doc = Uri.parse(TREE + "/document/primary%3ADownload%2Ft%2Fb.png");
        // openFile starts ACTION_VIEW with the type image/png for b.png.
        assertTrue(App.ask("FilePickerPlugin", "openFile", "path", doc.toString()).getBoolean("success"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // openDirectory turns the tree uri of t into that folder's document uri and offers it as
        // the picker's initial uri; the document picked there is then opened with its own uri as
        // data.
        App.call("FilePickerPlugin", "openDirectory", App.json("path", TREE + "%2Ft"));
        Intent picker = App.answer(Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(Uri.parse(TREE + "%2Ft/document/primary%3ADownload%2Ft"), picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(doc, shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("No path", App.ask("FilePickerPlugin", "openDirectory").getJSONObject("error").getString("message"));
    }

    @Test
    public void openPathShareFileAndClearSharedFiles() throws Exception {
        Activity activity = App.start();
        // openPath copies the file into shared/ in the external cache and offers a FileProvider
        // uri for that copy through an "Open with" chooser.
        App.ask("FilePickerPlugin", "openPath", "path", a.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Open with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://link.pplink.fileProvider/shared/a.txt", view.getData().toString());
        File shared = new File(activity.getExternalCacheDir(), "shared/a.txt");
        assertEquals("aaa", new String(Files.readAllBytes(shared.toPath())));
        // MyFileUtils.getMediaUri maps the cached copy to the same provider uri.
        assertEquals(view.getData(), MyFileUtils.getMediaUri(activity, shared));
        // name renames the copy to c.png, and the send type image/png follows that name.
        App.ask("FilePickerPlugin", "shareFile", "path", Uri.fromFile(b).toString(), "name", "c.png");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("content://link.pplink.fileProvider/shared/c.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // A name containing ../ is refused; the message is "share error" joined to the exception's
        // message with no space.
        JSONObject escape = App.ask("FilePickerPlugin", "shareFile", "path", b.getPath(), "name", "../c.png");
        assertEquals("share errorInvalid file name", escape.getJSONObject("error").getString("message"));
        assertEquals("No path", App.ask("FilePickerPlugin", "shareFile").getJSONObject("error").getString("message"));
        // The copy of a.txt is made four days old (345,600,000 ms); clearSharedFiles then deletes
        // it but keeps the fresh c.png.
        shared.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        App.ask("FilePickerPlugin", "clearSharedFiles");
        assertFalse(shared.exists());
        assertTrue(new File(activity.getExternalCacheDir(), "shared/c.png").exists());
    }

    /**
     * One channel message: the payload's length, "##", then a base64 data url; for "hello " the
     * payload is 37 header characters plus 8 of base64, so the message starts "45##".
     */
    static String chunk(String text) {
        String payload = "data:application/octet-stream;base64," + Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
        return payload.length() + "##" + payload;
    }

    @Test
    public void writeFileOverTheChannel() throws Exception {
        App.start();
        File target = new File(FileStorageTest.DIR, "w.txt");
        String path = Uri.fromFile(target).toString();
        // writeFile opens channel c1 and creates a port pair on the WebView; the test posts chunks
        // on ports[1] and reads the replies there.
        JSONObject opened = App.ask("FilePickerPlugin", "writeFile", "path", path, "channelId", "c1").getJSONObject("data");
        assertEquals("c1", opened.getString("channelId"));
        RoboWebMessagePort[] ports = shadowOf(App.controller.get().getBridge().getWebView()).getCreatedPorts().get(0);
        ports[1].postMessage(new WebMessage(chunk("hello ")));
        ports[1].postMessage(new WebMessage(chunk("world")));
        // The header says 99 but "data:;base64,AAAA" is 17 characters, so it is answered fail:17
        // and nothing is written.
        ports[1].postMessage(new WebMessage("99##data:;base64,AAAA"));
        // The length 4 matches, but a payload without the data-url header is answered error:bad
        // base-64.
        ports[1].postMessage(new WebMessage("4##AAAA"));
        App.drain();
        // Each accepted chunk is confirmed with its decoded byte count: 6 for "hello ", 5 for
        // "world".
        assertEquals("[confirm:6, confirm:5, fail:17, error:bad base-64]", ports[1].getReceivedMessages().toString());
        assertEquals("hello world", new String(Files.readAllBytes(target.toPath())));
        assertTrue(App.ask("FilePickerPlugin", "destroyChannel", "channelId", "c1").getBoolean("success"));
        // destroyChannel closes the other end, ports[0].
        assertTrue(ports[0].isClosed());
        // append true adds to the existing file, so "!" lands after "hello world".
        App.ask("FilePickerPlugin", "writeFile", "path", path, "channelId", "c2", "append", true);
        shadowOf(App.controller.get().getBridge().getWebView()).getCreatedPorts().get(1)[1].postMessage(new WebMessage(chunk("!")));
        App.drain();
        assertEquals("hello world!", new String(Files.readAllBytes(target.toPath())));
        // Without append, opening the channel already removes the existing file.
        App.ask("FilePickerPlugin", "writeFile", "path", path, "channelId", "c3");
        assertFalse(target.exists());
        // Errors from these calls are the method name, "error", then the reason, with no spaces.
        assertEquals("writeFile errorno path", App.ask("FilePickerPlugin", "writeFile").getJSONObject("error").getString("message"));
        assertEquals("destroyChannel errorno channelId", App.ask("FilePickerPlugin", "destroyChannel").getJSONObject("error").getString("message"));
    }

    @Test
    public void echoSendsTheEventThenTheReply() throws Exception {
        App.start();
        // With a listener for echo registered, echo first fires the event to that listener, then
        // answers its own call.
        App.call("FilePickerPlugin", "addListener", App.json("eventName", "echo"));
        List<String> sent = App.call("FilePickerPlugin", "echo", App.json("value", "v"));
        assertEquals(2, sent.size());
        // The event goes out on addListener's callback, so it carries that call's methodName.
        assertTrue(sent.get(0), sent.get(0).contains("\"methodName\":\"addListener\"") && sent.get(0).contains("event value:v"));
        assertTrue(sent.get(1), sent.get(1).contains("\"methodName\":\"echo\"") && sent.get(1).contains("event value:v"));
    }
}
