/*
 * Bridges a web front end to Android storage through the Capacitor plugin API: picking files and
 * folders through the system document UI, listing and describing documents, copying, thumbnails,
 * searching, opening and sharing files, and opening write channels. Most plugin methods turn a URI
 * string from the call into a DocumentFile or FileNode and resolve with a JSObject. Picker methods
 * start a system activity, and the matching annotated callback takes persistable permission before
 * resolving. Content shared into the app goes through the static handleIntent and
 * sendShareContent, which queue events in static state until ready() is called. init() should run
 * first so storage permission is granted and DOWNLOAD_DIRECTORY is set.
 */
package link.pplink;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@CapacitorPlugin(
  name = "FilePickerPlugin",
  permissions = {
    @Permission(
      alias = "storage",
      strings = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
      }
    )
  }
)
public class FilePickerPlugin extends Plugin {
    // Static, so one flag covers all plugin instances; once ready() sets it, share events go
    // straight to the web page instead of being queued.
    static boolean isReady = false;
    static String logTag = "FilePickerPlugin";
    // Queue of pending share events, each an Object[] of {event name, JSON string}; filled by
    // sendShareContent before ready and drained in order by ready().
    static List<Object[]> sharedCache = new ArrayList<>();
    // ------------- global
    static String DOWNLOAD_DIRECTORY = "";
    // Name of the app folder under Download; load() may replace it, so paths built from it depend
    // on load having run.
    public static String DOWNLOAD_FOLDER = "PPzhilian";
    // Parsed by getDownloadFolderUri into the tree URI of the Download folder.
    public static final String DOWNLOAD_URI = "content://com.android.externalstorage.documents/tree/primary%3ADownload";

    protected static final int REQUEST_FILE_IGNORE = 1210;
    protected static final int REQUEST_FILE_PICK = 1211;
    protected static final int REQUEST_FILE_PICK_OPEN = 1212;
    protected static final int REQUEST_FOLDER_PICK = 1213;
    protected static final int REQUEST_DIRECTORY_PICK = 1214;
    // -----------

    @Override
    public void load() {
        super.load();
        // A missing or unmatched appName keeps the default folder name; only a case-insensitive
        // match switches it.
        try {
            String appName = getBridge().getConfig().getString("appName");
            if (appName != null && appName.equalsIgnoreCase("pplink")) {
                FilePickerPlugin.DOWNLOAD_FOLDER = "PPLink";
            }
        } catch (Exception e) {
            // requireNonNull throws again if the exception carries no message, and that second
            // exception is not caught here.
            Log.e(logTag, Objects.requireNonNull(e.getMessage()));
        }
    }
    // --------- file operates
    @PluginMethod
    public void init(PluginCall call) {
        // Asks for storage permission only when it is missing; the answer comes back through
        // storagePermissionCallback with the same call.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            requestPermissionForAlias("storage", call, "storagePermissionCallback");
        }else{
            handleDownloadDirectory(call);
        }
    }

    // Shared files are cleared first, then the app download folder is made sure of; the call is
    // rejected with the thrown message if the folder can neither be found nor created.
    private void handleDownloadDirectory(PluginCall call){
        try{
            MyFileUtils.clearSharedFiles(getContext());
            if(this.confirmDownloadDirectory()){
                call.resolve();
            }else{
                throw new Exception("create folder fail");
            }
        }catch (Exception e){
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        // Rechecks the state because the callback also runs when the user refuses.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            call.reject("no permission");
            return;
        }
        this.handleDownloadDirectory(call);
    }

    @PluginMethod
    public void echo(PluginCall call) {
        // Sends the value to "echo" listeners at once, then holds the calling thread for ten
        // seconds before resolving with the same object.
        String value = call.getString("value");
        JSObject ret = new JSObject();
        Log.d(logTag, "echo");
        ret.put("value", "event value:" + value);
        notifyListeners("echo", ret);
        try {
            Thread.sleep(10 * 1000);
        } catch (Exception e) {
            Log.d(logTag, e.toString());
        }
        call.resolve(ret);
    }

// APP启动程序后
    @PluginMethod
    public void ready(PluginCall call) {
        // Set before the flush, so events arriving from now on are sent directly instead of being
        // added to the queue being drained.
        FilePickerPlugin.isReady = true;
        if(FilePickerPlugin.sharedCache.size() > 0){
            Bridge bridge = this.getBridge();
            // The iterator's remove deletes each entry right after it is sent, which leaves the
            // cache empty when the loop ends.
            for(Iterator<Object[]> iterator = sharedCache.iterator();iterator.hasNext();){
                Object[] obj = iterator.next();
                FilePickerPlugin.sendShareContent(bridge,obj);
                iterator.remove();
            }
        }
        call.resolve(null);
    }
    // pick files -> path action
    @PluginMethod()
    public void pickFiles(PluginCall call) { // -> path
        Log.d(logTag, "pick files");
        Intent intent;
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists only documents that can be opened as
        // streams; EXTRA_ALLOW_MULTIPLE makes pickFilesCallback handle either a single data URI or
        // ClipData.
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The persistable flag lets pickFilesCallback take a lasting grant on each chosen URI.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        startActivityForResult(call, intent, "pickFilesCallback");
    }

    @PluginMethod
    public void stat(PluginCall call){
        // Both options are needed: url is resolved against the root tree URI to find the document.
        if(call.hasOption("url") && call.hasOption("root")){
            String url = call.getString("url");
            String root = call.getString("root");
            Log.d(logTag, "getPathFromUrl root:" + root + " url:" + url);
            try{
                DocumentFile file = MyFileUtils.getDocumentFileFromUrl(getContext(),url, Uri.parse(root));
                if(file == null){
                    throw new Exception("no file");
                }
                String path = file.getUri().toString();
                JSObject obj = new JSObject();
                obj.put("url",url);
                obj.put("path",path);
                obj.put("name",file.getName());
                // Type rules: a directory always reports "dir"; a file with a null or empty MIME
                // type reports "file"; any other file keeps its MIME type, e.g. "image/png".
                String type = file.getType();
                if(type == null){
                    type = "";
                }
                if(file.isDirectory()){
                    type = "dir";
                }else if(type.isEmpty()){
                    type = "file";
                }
                obj.put("type",type);
                // Size is reported only for files, so directory results have no "size" key.
                if(!file.isDirectory()) {
                    obj.put("size", file.length());
                }
                obj.put("canRead", file.canRead());
                obj.put("canWrite", file.canWrite());

                call.resolve(obj);
            }catch(Exception e){
                e.printStackTrace();
                // Every failure, including the "no file" case, is rejected with the same message.
                call.reject("open fail");
            }

        }else{
            call.reject("No url or root");
        }
    }

    // pick a directory -> path action
    @PluginMethod
    public void pickDirectories(PluginCall call) {
        Log.d(logTag, "pick folder");
        // writable adds the write grant flag so pickDirectoriesCallback can take a persistable
        // write permission.
        boolean writable = call.getBoolean("writable", false);
        String init = call.getString("initPath","");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if(writable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // An empty initPath leaves the starting location to the system picker.
        if(!init.isEmpty()) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(init));
        }
        startActivityForResult(call, intent, "pickDirectoriesCallback");
    }

    @PluginMethod
    public void pickFolder(PluginCall call) {
        Log.d(logTag, "pick folder");

        // Same picker as pickDirectories without an initial location; the result is shaped by
        // pickFolderCallback into one "directory" object instead of an array.
        Boolean writable = false;
        if (call.hasOption("writable")) {
            writable = call.getBoolean("writable");
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if(writable) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(call, intent, "pickFolderCallback");
    }

    // Builds the folder path from the public Downloads directory below Android Q and from the
    // fixed path above, creates it if absent, and records it in DOWNLOAD_DIRECTORY.
    private boolean confirmDownloadDirectory() throws Exception{
        String downloadPath;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            downloadPath = downloadsDirectory.getAbsolutePath() + File.separator + FilePickerPlugin.DOWNLOAD_FOLDER;
        } else {
            downloadPath = getDownloadPath();
        }
        boolean result = true;
        // The plain file path is parsed as a Uri for the existence check; mkdir creates only the
        // last path level, so a missing Download parent makes it return false.
        if(!MyFileUtils.fileExists(this.getContext(), Uri.parse(downloadPath))){
            File directory = new File(downloadPath);
            result = directory.mkdir();
        }
        // Recorded even when mkdir fails; the false result is what lets the caller reject.
        FilePickerPlugin.DOWNLOAD_DIRECTORY = downloadPath;
        return result;
    }

    private String getDownloadPath(){
        // Absolute path of the app folder inside Download
        return "/storage/emulated/0/Download/" + FilePickerPlugin.DOWNLOAD_FOLDER;
    }

    private Uri getDownloadFolderUri(){
        // Tree uri of the Download folder
        return Uri.parse(FilePickerPlugin.DOWNLOAD_URI);
    }
    @PluginMethod
    public void getDownloadDirectory(PluginCall call) {
        JSObject obj = new JSObject();
        try {
            // Computes the directory lazily when init has not run in this process.
            if(FilePickerPlugin.DOWNLOAD_DIRECTORY.isEmpty()) {
                this.confirmDownloadDirectory();
            }
            obj.put("directory", FilePickerPlugin.DOWNLOAD_DIRECTORY);
            call.resolve(obj);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("create download directory fail");
        }
    }

    @PluginMethod
    public void openPath(PluginCall call) {
        if(!call.hasOption("path")){
            call.reject("No path");
            return;
        }
        String path = call.getString("path","");
        Log.d(logTag, "open path:" + path);
        try {
            Uri uri = Uri.parse(path);
            // MyFileUtils maps the URI to a File and then to a content Uri that another app can
            // read; the MIME type comes from that File.
            File sharedFile = MyFileUtils.getMySharedFileByUri(getContext(),uri,null);
            Uri sharedUri = MyFileUtils.getMySharedUriByFile(getContext(),sharedFile);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            DocumentFile documentFile = DocumentFile.fromFile(sharedFile);
            intent.setDataAndType(sharedUri, documentFile.getType());
            // A chooser is shown so the user picks the viewer; the call resolves once the chooser
            // is started, not when a file is opened.
            getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.open_via)));
            call.resolve();
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("open fail"+e.getMessage());
        }
    }
    @PluginMethod
    public void openFile(PluginCall call) {
        Log.d(logTag, "open File");
        if(!call.hasOption("path")){
            call.reject("No path");
            return;
        }
        String path = call.getString("path");
        // A missing "path" is rejected above, so the parsed Uri is never null on this route.
        Uri uri = Uri.parse(path);
        this.openFile(call,uri);
    }

    // Shared with pickFileOpenCallback, which can pass a null Uri when the picker returned nothing
    // usable.
    public void openFile(PluginCall call, Uri uri){
        Log.d(logTag, "open File");
        if (uri == null) {
            call.reject("no open");
            return;
        }
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            String mimeType = contentResolver.getType(uri);
            if (mimeType == null || "".equals(mimeType)) {
                mimeType = "*/*";
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            // NEW_TASK lets the viewer start as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("open fail");
        }
    }

    @PluginMethod
    public void openDirectory(PluginCall call) {
        Log.d(logTag, "read directory");
        if (!call.hasOption("path")) {
            call.reject("No path");
            return;
        }
        String path = call.getString("path");
        try {
            Uri destUri = Uri.parse(path);
            // EXTRA_INITIAL_URI needs a document URI: a tree URI is converted through fromTreeUri,
            // and any other non-document URI goes through MyFileUtils.getDocumentFile.
            if (!DocumentsContract.isDocumentUri(this.getContext(), destUri)) {
                if(DocumentsContract.isTreeUri(destUri)){
                    DocumentFile folder = DocumentFile.fromTreeUri(this.getContext(), destUri);
                    if (folder != null) {
                        destUri = folder.getUri();
                    }
                }else {
                    DocumentFile folder = MyFileUtils.getDocumentFile(getContext(),destUri);
                    destUri = folder.getUri();
                }
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, destUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chosen document is handed to openFile by pickFileOpenCallback, so this call
            // resolves only after the user picks something or cancels.
            startActivityForResult(call, intent, "pickFileOpenCallback");
        }catch (Exception e){
            e.printStackTrace();
            call.reject("open fail");
        }
    }

    @PluginMethod
    public void setDefaultDownloadFolder(PluginCall call) {
        try {
            String pathStr = "";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_DOWNLOADS);
                pathStr = downloadsDirectory.getAbsolutePath() + File.separator + FilePickerPlugin.DOWNLOAD_FOLDER;
            }else{
                pathStr = this.getDownloadPath();
            }
            // create becomes true only when this run made the folder, and only then is a
            // persistable grant taken.
            boolean create = false;
            File path = new File(pathStr);
            if(!path.exists()){
                create = path.mkdir();
                if(!create){
                    throw new Exception("create default folder fail");
                }
            }
            // Tree URI of Download/<folder>, with the slash written as %2F inside the document id.
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload%2F" + FilePickerPlugin.DOWNLOAD_FOLDER);
            DocumentFile documentFile = DocumentFile.fromTreeUri(this.getContext(),uri);
            // Tree URIs without a grant or for a missing folder fail here and reject with this
            // message.
            if(!documentFile.exists()){
                throw new Exception("default download uri is invalid");
            }
            if (create) {
                takePersistable(uri,true);
            }
            JSObject r = new JSObject();
            // Returns only the path part of the tree URI, not the full content URI.
            r.put("uri",uri.getPath());
            call.resolve(r);
        }catch(Exception e){
            e.printStackTrace();
            call.reject( e.getMessage());
        }
    }

    @PluginMethod
    public void getThumbnail(PluginCall call) { // base64 or local
        String path = call.getString("path");
        if(path == null || path.isEmpty()){
            call.reject("No path");
            return;
        }
        // Widths above THUMBNAIL_WIDTH skip the cached thumbnail and build a base64 image of that
        // width straight from the source.
        int length = call.getInt("width", MyFileUtils.THUMBNAIL_WIDTH);
        String compare;
        if(call.hasOption("name")){
            // The MIME type is guessed from "name" when given, since a content URI path may carry
            // no file extension.
            compare = call.getString("name");
        }else{
            compare = path;
        }
        String format = call.getString("type");
        String type = "path";
        // Any "type" other than exactly "path", including a missing one, yields base64.
        if(!"path".equals(format)){
            type = "base64";
        }
        try {
            String mimeType = MyFileUtils.getMimeType(compare);
            Uri uri = Uri.parse(path);

            String thumbnail;
            if(length > MyFileUtils.THUMBNAIL_WIDTH){
                thumbnail = MyFileUtils.getThumbnailOfBase64(getContext(),uri,length,mimeType);
            }else {
                // At the default width a thumbnail path is fetched first; unless "path" was asked
                // for, that path is then turned into base64.
                thumbnail = MyFileUtils.getThumbnail(this.getContext(), uri);
                if (type.equals("base64") && thumbnail != null && !thumbnail.isEmpty()) {
                    thumbnail = MyFileUtils.getThumbnailOfBase64(getContext(),Uri.parse(thumbnail),length,mimeType);
                }
            }
            // A missing thumbnail resolves as an empty string instead of rejecting.
            if(thumbnail == null){
                thumbnail = "";
            }
            JSObject r = new JSObject();
            r.put("thumbnail", thumbnail);
            call.resolve(r);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("No thumbnail");
        }
    }

    // A "fake" URI is any non-empty string containing "/#/"; it throws on null, so callers check
    // for null first.
    public Boolean isFakeUri(String uri){
        return !uri.isEmpty() && uri.contains("/#/");
    }

    // Splits on "/#/", decodes the second part and appends it to the root's document id, e.g. root
    // id "primary:Download" with "%2Fa%2Fb.txt" gives a document URI for
    // "primary:Download/a/b.txt". A root that is not a tree URI gives "", which callers reject.
    public String convertFakeUriToDocumentFileUri(String fakeUri){
        // "<tree uri>/#/<encoded relative path>"
        String[] parts = fakeUri.split("/#/");
        String root = parts[0];
        String encodePath = parts[1];
        String path = Uri.decode(encodePath);
        Uri rootUri = Uri.parse(root);
        String documentUri = "";
        if (DocumentsContract.isTreeUri(rootUri)) {
            // A tree URI that already points at a document uses that document's id; a bare tree
            // URI uses the tree's own id.
            String rootId = DocumentsContract.isDocumentUri(getContext(), rootUri) ? DocumentsContract.getDocumentId(rootUri) : DocumentsContract.getTreeDocumentId(rootUri);
            documentUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, rootId + path).toString();
        }
        return documentUri;
    }

    @PluginMethod
    public void lsDir(PluginCall call) {
        String path = call.getString("path");
        if(path == null || path.isEmpty()){
            call.reject("No path");
            return;
        }
        // Defaults: newest first by "-lastModified", starting at offset 0, 30 entries per page.
        String sort = call.getString("sort", "-lastModified");
        int offset = call.getInt("offset",0);
        int limit = call.getInt("size",30);
        try {
            String destPath = path;
            if(this.isFakeUri(path)){
                destPath = this.convertFakeUriToDocumentFileUri(path);
            }
            if(destPath.isEmpty()){
                throw new Exception("no path or error path");
            }else {
                JSObject r = new JSObject();
                DocumentFile documentFile =  MyFileUtils.getDocumentFile(getContext(),Uri.parse(destPath));
                // Both the URI and its DocumentFile are passed so FileNode.lsDir can page and sort
                // the children.
                r.put("value", FileNode.lsDir(this.getContext(), Uri.parse(destPath), documentFile, offset, limit,sort));
                call.resolve(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject( e.getMessage());
        }
    }

    @PluginMethod
    public void getFileNode(PluginCall call) {
        String path = call.getString("path");
        if(path == null || path.isEmpty()){
            call.reject("No path");
            return;
        }

        // deep needs an existing document; a missing one resolves with an empty object instead of
        // rejecting.
        Boolean deep = call.getBoolean("deep");
        try {
            String destPath = path;
            if(this.isFakeUri(path)){
                destPath = this.convertFakeUriToDocumentFileUri(path);
            }
            if(destPath.isEmpty()){
                throw new Exception("no path or error path");
            }else {
                JSObject r = new JSObject();
                if(deep != null && deep) {
                    DocumentFile documentFile = MyFileUtils.getDocumentFile(getContext(), Uri.parse(destPath));
                    if(documentFile.exists()) {
                        r = FileNode.getNodeOfDeep(getContext(), Uri.parse(destPath), documentFile);
                    }
                }else{
                    // The non-deep node is built with children sorted by last_modified DESC.
                    FileNode node = new FileNode(getContext(), Uri.parse(destPath),true,"last_modified DESC");
                    r = node.toJs();
                }
                call.resolve(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.reject( e.getMessage());
        }
    }

    @PluginMethod
    public void getFileNodes(PluginCall call) {
        if(!call.hasOption("paths")){
            call.reject("No paths");
            return;
        }
        JSArray paths = call.getArray("paths");
        JSArray obj = new JSArray();
        try {
            // Each path is tried on its own; a failing entry is logged and skipped, so its index
            // stays unset, and JSONArray.put fills it with null when a later index succeeds.
            for(int i = 0; i < paths.length(); i++){
                String path = (String)paths.get(i);
                try {
                    String destPath = path;
                    if (this.isFakeUri(path)) {
                        destPath = this.convertFakeUriToDocumentFileUri(path);
                    }
                    if (destPath.isEmpty()) {
                        throw new Exception("no path or error path");
                    } else {
                        FileNode node = new FileNode(getContext(), Uri.parse(destPath), false, "last_modified DESC");
                        // Put by index so each result stays at the position of its path.
                        obj.put(i, node.toJs());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            JSObject r = new JSObject();
            r.put("list",obj);
            call.resolve(r);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject( e.getMessage());
        }
    }

    @PluginMethod
    public void copyToFakeUri(PluginCall call) {
        try {
            String from = call.getString("from");
            String to = call.getString("to");
            if(from == null || from.isEmpty()){
                throw new Exception("less parameters");
            }
            if(to == null || to.isEmpty()){
                throw new Exception("less parameters");
            }
            Uri fromUri = Uri.parse(from);
            DocumentFile fromDocument = MyFileUtils.getDocumentFile(getContext(),fromUri);
            if(fromDocument == null || !fromDocument.exists()){
                throw new Exception("from file not exist");
            }
            // "to" has the form "<root tree uri>/#/<encoded relative path>"; without the separator
            // parts[1] throws, and the call is rejected.
            String[] parts = to.split("/#/");
            String rootStr = parts[0];
            String path = Uri.decode(parts[1]);
            String fileName;
            int lastIndex = path.lastIndexOf('/');
            DocumentFile destTree;
            // "a%2Fb.txt" decodes to "a/b.txt": "a" is created or found under the root and "b.txt"
            // is the file name; a name with no slash is created directly in the root.
            if (lastIndex >= 0) {
                String relativePath = path.substring(0, lastIndex);
                fileName = path.substring(lastIndex + 1);
                destTree = MyFileUtils.createDirectoryFromDocumentUri(getContext(),relativePath,Uri.parse(rootStr));
            }else{
                destTree = MyFileUtils.getDocumentFile(getContext(),Uri.parse(rootStr));
                fileName = path;
            }
            if(destTree == null || fileName.isEmpty()){
                throw new Exception("create parent directory error");
            }
            if(!destTree.canWrite()){
                throw new Exception("no permission to create file");
            }
            // An existing document with the same name is deleted first, so createFile does not run
            // into a name clash.
            DocumentFile toDocument = destTree.findFile(fileName);
            if(toDocument != null && toDocument.exists()){
                toDocument.delete();
            }
            String fileMimeType = MyFileUtils.getMimeType(fileName);
            DocumentFile file = destTree.createFile(fileMimeType,fileName);
            if(file == null){
                throw new Exception("create file fail");
            }
            Uri toUri = file.getUri();
            // A local path source is replaced by its DocumentFile URI so the content resolver can
            // open it.
            if(MyFileUtils.isLocalPath(fromUri)) {
                fromUri = fromDocument.getUri();
            }
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                outputStream = getContext().getContentResolver().openOutputStream(toUri);
                inputStream = getContext().getContentResolver().openInputStream(fromUri);
                final int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                // Copies in 1 KB chunks until read returns -1; any stream error is reported as
                // "copy error", and the created document stays behind.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }catch (Exception e){
                e.printStackTrace();
                throw new Exception("copy error");
            }finally {
                // Streams are closed in the finally block whether or not the copy succeeded; a
                // null stream from a failed open is skipped.
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            JSObject r = new JSObject();
            r.put("uri",toUri.toString());
            call.resolve(r);
        }catch (Exception e){
            e.printStackTrace();
            call.reject( e.getMessage());
        }
    }

    @PluginMethod
    public void checkAppStorage(PluginCall call) {
        Log.d(logTag, "checkAppStorage");
        StatFs stat = null;
        String path = null;
        if(call.hasOption("path")) {
            String entryPath = call.getString("path");
            if(Uri.parse(entryPath).isAbsolute()){
                path = new File(Uri.parse(entryPath).getPath()).getParent();
                try {
                    stat = new StatFs(path);
                }catch (Exception e){
                    Log.e(logTag, e.getMessage());
                }
            }
        }
        try {
            // With no usable path, or when StatFs fails on it, figures are taken for the primary
            // external storage root instead.
            if(stat == null) {
                path = Environment.getExternalStorageDirectory().getPath();
                stat = new StatFs(path);
            }
            Long available = stat.getAvailableBytes();
            Long size = stat.getTotalBytes();
            Long free = stat.getFreeBytes();
            JSObject r = new JSObject();
            r.put("path", path);
            r.put("available", available);
            r.put("size", size);
            r.put("free", free);
            call.resolve(r);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        try {
            File cacheDir = getContext().getExternalCacheDir();
            Log.d(logTag, "clear Cache directory:" + cacheDir.getPath());
            File[] downloadFiles = cacheDir.listFiles();
            if (downloadFiles != null) {
                for (File file : downloadFiles) {
                    // The unescaped dots match any character, so names like "a.mp4.download.12" or
                    // "a_download_" match; only plain files are removed and subfolders are left as
                    // they are.
                    if (file.isFile() && file.getName().matches(".*.download.[0-9]*")) {
                        file.delete(); // Delete the file
                    }
                }
            }
            call.resolve();
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }



    // RETURN_CALLBACK lets this call resolve many times: once per match with {data}, then once
    // without data when the search ends.
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void searchFiles(PluginCall call) {
        try {
            String name = call.getString("name");
            if (name == null || name.isEmpty()) {
                call.reject("no name or paths");
                return;
            }
            JSArray paths = call.getArray("paths");
            if (paths == null) {
                call.reject("no name or paths");
                return;
            }
            Boolean recursive = call.getBoolean("recursive");
            if(recursive == null){
                recursive = true;
            }

            // Keep-alive makes Capacitor hold the call after its first resolve; the search thread
            // releases it at the end, and cancelSearch can release it early.
            call.setKeepAlive(true);

            this.asyncSearchTask(call, name, paths, recursive);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    private void asyncSearchTask(final PluginCall call, final String name, final JSArray paths, final Boolean recursive) {
        Runnable searchTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each space-separated word must appear in order with anything between, e.g.
                    // "foo  bar" gives ".*\Qfoo\E.*\Qbar\E.*"; empty pieces from repeated spaces
                    // are skipped, and a name of only spaces matches everything.
                    String[] splitNames = name.split(" "); // 按空格 分隔开
                    String pt = "";
                    for (String group : splitNames) {
                        if (group.isEmpty()) {
                            continue;
                        }
                        pt += ".*" + Pattern.quote(group); // 以 包含 中间可以多打空格
                    }
                    Pattern pattern = Pattern.compile(pt + ".*",Pattern.CASE_INSENSITIVE); // 正则表达式 String regexPattern 大小写不敏感

                    for (int i = 0; i < paths.length(); i++) {
                        // Each entry is an object with "path" and "relativePath"; entries with no
                        // path or a missing document are skipped.
                        JSObject searchPathObj = JSObject.fromJSONObject((JSONObject)paths.get(i));
                        String path = searchPathObj.getString("path");
                        String relativePath = searchPathObj.getString("relativePath");
                        if (path == null || path.isEmpty()) {
                            continue;
                        }
                        Uri uri = Uri.parse(path);
                        DocumentFile documentFile = MyFileUtils.getDocumentFile(getContext(), uri);
                        if (documentFile == null || !documentFile.exists()) {
                            continue;
                        }
                        searchDirectory(call, uri, documentFile, pattern, relativePath, recursive);
                    }
                    // The final resolve carries no data, which the front end can use as the end
                    // marker before the call is released.
                    call.resolve();
                    call.release(getBridge());
                }catch(Exception e){
                    e.printStackTrace();
                    call.reject(e.getMessage());
                    call.release(getBridge());
                }
            }

        };
        // Start the search task in a separate thread
        Thread searchThread = new Thread(searchTask);
        // Runs off the plugin thread so long tree walks do not block other calls; results reach
        // the web page through the kept-alive call.
        searchThread.start();
    }

    // Depth-first walk: tests the node's own name, including the starting folder, then descends
    // into every child of a directory, extending relativePath with "/" and the child name.
    private void searchDirectory(PluginCall call, Uri uri, DocumentFile documentFile, Pattern search, String relativePath,Boolean recursive) {
        // while this call was canceled
        if (!call.isKeptAlive()) {
            Log.d(logTag,"call released");
            call.resolve();
            return;
        }
        if (documentFile == null || !documentFile.exists()) {
            return;
        }
        String name = documentFile.getName();
        Matcher matcher = search.matcher(name);
        if (matcher.find()) {
            try {
                // A node that fails to build is logged and dropped; the walk keeps going.
                FileNode node = new FileNode(getContext(), uri, documentFile, relativePath,false);
                JSObject r = new JSObject();
                r.put("data", node.toJs());
                call.resolve(r);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(documentFile.isDirectory()) {
            for (DocumentFile documentChild : documentFile.listFiles()) {
                searchDirectory(call, documentChild.getUri(), documentChild, search, relativePath + "/" + documentChild.getName(),recursive);
            }
        }
    }

    // 前端取消搜索
    @PluginMethod
    public void cancelSearch(PluginCall call) {
        if(!call.hasOption("callId")){
            call.reject("no callId");
            return;
        }
        try {
            String callId = call.getString("callId");
            // Looks up the kept-alive search by the id the front end got from searchFiles; an
            // unknown id still resolves.
            PluginCall savedCall =  getBridge().getSavedCall(callId);
            if(savedCall != null){
                savedCall.release(getBridge());
            }
            call.resolve();
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // ---------- call backs -----------------
    @ActivityCallback
    private void pickDirectoriesCallback(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        try {
            // Reads "writable" from the original call to choose which persistable grant to take.
            Boolean writable = getWritableOfCall(call);
            // A cancelled picker returns no Intent and resolves with no data.
            if (data == null) {
                call.resolve();
                return;
            }
            Uri uri = data.getData();
            JSObject ret = new JSObject();
            JSArray paths = new JSArray();
            if(uri != null) {
                Log.d(logTag, "select folder" + uri.toString());
                // Permission is taken before getPathObject, so the node is built on a URI the app
                // still holds.
                this.takePersistable(uri,writable);
                paths.put(getPathObject(uri));
            }
            ret.put("directories",paths); // -->path
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }


    // 选择文件回调
    @ActivityCallback
    private void pickFilesCallback(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        JSArray paths = new JSArray();
        // Reads "writable" from the call; pickFiles itself never sets it, so without it only read
        // access is kept.
        Boolean writable = getWritableOfCall(call);

        try {
            if (data == null) {
                call.resolve();
                return;
            }
            // A single pick arrives as getData and a multiple pick as ClipData; both paths take
            // permission and skip URIs whose node cannot be built.
            if (data.getData() != null) {
                Uri uri = data.getData();
                this.takePersistable(uri,writable);
                if (getPathObject(uri) != null) {
                    paths.put(getPathObject(uri));
                }
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Uri uri = clipData.getItemAt(i).getUri();
                        this.takePersistable(uri,writable);
                        if (getPathObject(uri) != null) {
                            paths.put(getPathObject(uri));
                        }
                    }
                }
            }
            JSObject r = new JSObject();
            r.put("files", paths);
            call.resolve(r);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // 打开文件回调
    @ActivityCallback
    private void pickFileOpenCallback(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        try {
            if (data == null) {
                call.resolve();
                return;
            }
            // Opens only the first picked document when several come back in ClipData.
            Uri uri = null;
            if (data.getData() != null) {
                uri = data.getData();
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    uri = clipData.getItemAt(0).getUri();
                }
            }
            // A null uri is rejected inside openFile with "no open".
            this.openFile(call, uri);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // 选择文件夹回调
    @ActivityCallback
    private void pickFolderCallback(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        try {
            if (data == null) {
                call.resolve();
                return;
            }
            Boolean writable = getWritableOfCall(call);
            Uri uri = data.getData();
            JSObject ret = new JSObject();
            if(uri != null) {
                Log.d(logTag, "select folder" + uri.toString());
                this.takePersistable(uri,writable);
                String path = uri.toString();
                DocumentFile file = DocumentFile.fromTreeUri(getContext(), uri);
                // "--" stands in as the name when fromTreeUri gives no DocumentFile.
                String fileName = "--";
                if (file != null) {
                    fileName = file.getName();
                }
                JSObject folder = new JSObject();
                folder.put("name",fileName);
                folder.put("path",path);
                folder.put("type", "dir");
                ret.put("directory", folder);
            }
            call.resolve(ret);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // 从回调的call 中获取参数值
    private Boolean getWritableOfCall(PluginCall call){
        // A null call or missing option means read-only.
        return call != null && call.getBoolean("writable",false);
    }
    // Grants the URI to this app's own package, then takes a persistable grant so access survives
    // restarts: read and write when writable, read only otherwise.
    private void takePersistable(Uri uri, Boolean writable){
        if (writable) {
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            this.getContext().grantUriPermission(this.getContext().getPackageName(), uri, takeFlags);
            this.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            this.getContext().grantUriPermission(this.getContext().getPackageName(), uri, takeFlags);
            this.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
    // Returns null instead of throwing so the picker callbacks can skip a URI whose node cannot be
    // built.
    private JSObject getPathObject(Uri uri){
        try {
            FileNode node = new FileNode(getContext(), uri, false,false);
            return node.toJs();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }


    // Static so an activity can hand over incoming share intents before any plugin instance is
    // used; streams become one "share-files" event and text one "share-text" event.
    public static void handleIntent(Bridge bridge, Intent intent){
        Bundle bundle = intent.getExtras();
        if(bundle != null){
            Object streams = bundle.get(Intent.EXTRA_STREAM);
            if(streams != null){
                ArrayList<Uri> uris = new ArrayList<>();
                // EXTRA_STREAM holds a single Uri for one shared item or a list for several; both
                // are collected into one list.
                if (streams instanceof Uri) uris.add((Uri)streams);
                else if(streams instanceof ArrayList){
                    for (Uri file: (ArrayList<Uri>)streams) uris.add(file);
                }
                try{
                    // 该消息触发的文件都要处理，可能不止一个文件
                    JSArray arr = new JSArray();
                    for(Uri uri : uris){
                        Log.d("share file, path:",uri.toString());
                        SharedFileNode node = new SharedFileNode(bridge.getContext(), uri, false,false);
                        arr.put(node.toJs());
                    }
                    // Nothing is sent when every stream was skipped or none were present.
                    if(arr.length() > 0) {
                        Object[] groups = new Object[2];
                        groups[0] = "share-files";
                        JSObject r = new JSObject();
                        r.put("value", arr);
                        groups[1] = r.toString();
                        FilePickerPlugin.sendShareContent(bridge, groups);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Read with getString, so the value is a String or null.
            Object texts = bundle.getString(Intent.EXTRA_TEXT);
            if(texts != null){ // 分享文本
                List<String> allTexts = new ArrayList<>();
                if (texts instanceof String) allTexts.add((String)texts);
                else if(texts instanceof ArrayList<?>){
                    for (String text: (ArrayList<String>)texts) allTexts.add(text);
                }
                // Multiple texts are joined with newlines and the whole is trimmed; text that is
                // empty after trimming sends no event.
                if(allTexts.size() > 0) {
                    StringBuilder allText = new StringBuilder("");
                    for (int i = 0; i < allTexts.size(); i++) {
                        allText.append(allTexts.get(i)); // 最后一个文本不加换行 trim
                        if (i + 1 < allTexts.size()) allText.append("\n"); // 多次分享文本，合并每一次用换行
                    }
                    String text = allText.toString();
                    text = text.trim();
                    if(!"".equals(text)) {
                        Log.d("share text, text:", text);
                        Object[] groups = new Object[2];
                        groups[0] = "share-text";
                        JSObject r = new JSObject();
                        r.put("value", text);
                        groups[1] = r.toString();
                        FilePickerPlugin.sendShareContent(bridge, groups);
                    }
                }
            }
        }
    }
    // entities [type, string]
    public static void sendShareContent(Bridge bridge, Object[] entities){
        if(!FilePickerPlugin.isReady) { // APP initial NOT ready
            FilePickerPlugin.sharedCache.add(entities);
            return;
        }
        try {
            bridge.triggerDocumentJSEvent((String)entities[0], (String)entities[1]);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // -----------------emit event
    public void emitJsEvent(String eventName, JSObject jsObject) {
        this.emitJsEvent(eventName, jsObject,false);
    }
    // With retain true, Capacitor keeps the last event and delivers it to listeners that register
    // later.
    public void emitJsEvent(String eventName, JSObject jsObject,boolean retain) {
        notifyListeners(eventName, jsObject,retain);
    }
    public void emitErrorEvent(Exception exception) {
        JSObject ret = new JSObject();
        // The message may be null, which puts a null "message" in the payload.
        ret.put("message", exception.getMessage());
        notifyListeners("error", ret);
    }
    // ----------------------------- share files
    // 分享本地文件
    @PluginMethod
    public void shareFile(PluginCall call) {
        Log.d(logTag, "share File");
        String path = call.getString("path","");
        String name = call.getString("name",null);
        if(path == null || path.isEmpty()){
            call.reject("No path");
            return;
        }
        try {
            Uri destUri = Uri.parse(path);
            // The optional name is passed so the shared copy can carry a chosen file name; the
            // MIME type comes from the resulting File.
            File sharedFile = MyFileUtils.getMySharedFileByUri(getContext(),destUri,name);
            Uri sharedUri = MyFileUtils.getMySharedUriByFile(getContext(),sharedFile);
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setAction(Intent.ACTION_SEND);
            DocumentFile documentFile = DocumentFile.fromFile(sharedFile);
            intent.setType(documentFile.getType());
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            intent.putExtra(Intent.EXTRA_STREAM, sharedUri);
            // A chooser is used with empty subject and text, so the stream is the only content
            // shared.
            getContext().startActivity(Intent.createChooser(intent, getContext().getResources().getString(R.string.share_via)));
            call.resolve();
        } catch (Exception e) {
            call.reject("share error"+e.getMessage());
        }
    }

    @PluginMethod
    public void clearSharedFiles(PluginCall call) {
        Log.d(logTag, "clearSharedFiles");
        // Always resolves with an empty object; failures are not reported to the caller here.
        MyFileUtils.clearSharedFiles(getContext());
        JSObject r = new JSObject();
        call.resolve(r);
    }

    @PluginMethod
    public void writeFile(PluginCall call){
        Log.d(logTag, "writeFile");
        String path = call.getString("path","");
        // Without a channelId a random one is made from eight digits of Math.random, e.g.
        // 0.1234567891 gives "12345678".
        String channelId = call.getString("channelId", Double.toString(Math.random()).substring(2, 10));
        Boolean append = call.getBoolean("append",false);
        try {
            if (path.isEmpty()) {
                throw new Exception("no path");
            }
            // Overwrite mode deletes the target first; this needs a file: URI, since
            // Paths.get(URI) throws for other schemes and the call is then rejected.
            if(!append) { // 不是追加，直接删除已经存在的文件
                Files.deleteIfExists(Paths.get(new URI(path)));
            }
            // The channel is set up on the UI thread because it attaches to the WebView; the call
            // may resolve before that task has run.
            this.getActivity().runOnUiThread(
                    () -> {
                        FileWriterMessageChannel fileWriterMessageChannel = new FileWriterMessageChannel(
                                channelId,
                                path,
                                this.getContext()
                        );
                        fileWriterMessageChannel.init(getBridge().getWebView());
                    }
            );
            JSObject r = new JSObject();
            r.put("channelId",channelId);
            r.put("path",path);
            call.resolve(r);
        }catch (Exception e){
            call.reject("writeFile error" + e.getMessage());
        }
    }

    @PluginMethod
    public void destroyChannel(PluginCall call){
        Log.d(logTag, "destroyChannel");
        String channelId = call.getString("channelId", "");
        try {
            // An empty or missing channelId is rejected before FileWriterMessageChannel is
            // touched.
            if (channelId.isEmpty()) {
                throw new Exception("no channelId");
            }
            FileWriterMessageChannel.destroyChannel(channelId);
            call.resolve();
        }catch (Exception e){
            call.reject("destroyChannel error" + e.getMessage());
        }
    }
}
