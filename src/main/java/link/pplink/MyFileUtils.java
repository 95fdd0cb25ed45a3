/*
 * Static helpers for an Android app that turn file:, content:, tree and scheme-less Uris into
 * DocumentFile objects, copy data between them, and make small image thumbnails. Most operations
 * start at getDocumentFile, which picks a tree, single-document or filesystem wrapper. Local paths
 * are swapped for that wrapper's file: Uri before a ContentResolver opens them. Thumbnails come
 * from the MediaStore for media documents, or from a square bitmap cached in the app's internal
 * cache, or are returned as a data URL. Files to share are copied into a shared folder of the
 * external cache, exposed through a FileProvider Uri, and removed after three days by
 * clearSharedFiles.
 */
package link.pplink;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.plugin.util.AssetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class MyFileUtils {
    static String logTag = "MyFileUtils";
    static String sharedDir = "shared";
    static String thumbnailDir = "thumbnail";

    /**
     * Three days in milliseconds. 1000 * 60 * 60 * 24 = 86,400,000 still fits in an int, and the
     * long literal 3l makes the final product, 259,200,000, a long.
     */
    final static Long CLEAR_DURATION = 1000 * 60 * 60 * 24 * 3l; //3days

    /**
     * Side length in pixels of the square thumbnail made by the two-argument getThumbnailBitMap.
     * THUMBNAIL_QUALITY is the quality passed to Bitmap.compress, which PNG output ignores.
     */
    static int THUMBNAIL_WIDTH = 96;
    static int THUMBNAIL_HEIGHT = 96;
    static int THUMBNAIL_QUALITY = 80;
    /**
     * Lowercase extensions with their leading dot, matched by canThumbnailable against the
     * lowercased suffix of a name. The last two are video formats, which getThumbnailBitMap
     * handles with a frame grab when the DocumentFile reports a video type.
     */
    static ArrayList<String> thumbnailableExts = new ArrayList<>(Arrays.asList(
            ".apng",
            ".avif",
            ".gif",
            ".jpg",
            ".jpeg",
            ".jfif",
            ".pjpeg",
            ".pjp",
            ".png",
            ".svg",
            ".webp",
            ".bmp",
            ".ico",
            ".cur",
            ".tif",
            ".tiff",
            ".mp4",
            ".avi")
    );

    /**
     * Resolves the Uri through getDocumentFile, so tree, document, file and scheme-less Uris are
     * all checked. Exceptions from resolution reach the caller.
     */
    public static Boolean fileExists(Context context, Uri uri) throws Exception {
        return getDocumentFile(context, uri).exists();
    }

    /**
     * Produces a filesystem path for a Uri by trying three strategies in order: a direct cut of
     * the content path, Capacitor's resolver, and then FileUtils.getPath, which is reached only
     * when one of the first two throws.
     */
    public static String getLocalPath(Context context, Uri uri) {
        try {
            //get storage location for content uri
            if ("content".equalsIgnoreCase(uri.getScheme())
                    && uri.getPath().contains("/storage/emulated/")) {
                // Example: a content Uri whose path is /tree/x/storage/emulated/0/a.jpg yields
                // /storage/emulated/0/a.jpg, everything from the first match onward.
                return uri.getPath().substring(uri.getPath().indexOf("/storage/emulated/"));
            }
            // A null result is returned as it is; only an exception falls through to the
            // FileUtils.getPath fallback.
            return com.getcapacitor.FileUtils.getFileUrlForUri(context, uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return FileUtils.getPath(context, uri);
    }

    /**
     * Streams the bytes of orgUri into newUri and returns true. It throws when the source does not
     * resolve to an existing file or when a stream fails. Both arguments are Uri strings.
     */
    public static Boolean copy(String orgUri, String newUri, Context context, Boolean overwrite) throws Exception {
        Log.d(logTag, "copy: " + orgUri + " -- " + newUri);
        Uri source = Uri.parse(orgUri);
        Uri target = Uri.parse(newUri);
        DocumentFile documentFile = getDocumentFile(context, source);
        if (!documentFile.exists()) {
            throw new Exception("No original file");
        }
        // For a local path, getDocumentFile built the DocumentFile from a File, so its Uri carries
        // the file scheme that the ContentResolver can open.
        if (isLocalPath(source)) {
            source = documentFile.getUri();
        }
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getContentResolver().openInputStream(source);
            //file:// か content://のどっちか

            documentFile = getDocumentFile(context, target);
            //newは新しく作られるのでDocumentFileが存在しないけれども処理は続ける
            if (isLocalPath(target)) {
                // The target's DocumentFile is used only for its Uri, so the rewrite works even
                // before the target file exists.
                target = documentFile.getUri();
            }
            // Mode "w" opens the target for writing; "wt" also asks the provider to truncate, so
            // overwriting a longer file leaves none of its old tail.
            String mode = "w";
            if (overwrite)  mode = "wt";
            out = context.getContentResolver().openOutputStream(target, mode);

            //Transfer bytes from in to out
            byte[] buf = new byte[0x10000];
            // The 0x10000-byte (64 KiB) buffer is refilled on each read; read returns -1 only at
            // end of stream.
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {

            // Both streams are closed even when the copy throws, and the exception still reaches
            // the caller.
            if (in != null)
                in.close();
            if (out != null)
                out.close();


        }

        return true;
    }
    /**
     * Used to pick the tree branch in getDocumentFile and getSharedFilePath.
     */
    public static Boolean isTreeUri(Uri url) {
        return android.provider.DocumentsContract.isTreeUri(url);
    }
    /**
     * Picks the DocumentFile type for any Uri. A tree Uri becomes a tree document, and an existing
     * single document is returned directly. Everything else, including a document Uri that does
     * not exist, is resolved to a filesystem path and wrapped as a File.
     */
    public static DocumentFile getDocumentFile(Context context, Uri url) throws Exception {

        Log.d(logTag, "getDocumentFile: " + url.toString());

        if (isTreeUri(url)) {

            return DocumentFile.fromTreeUri(context, url);

        } else if (DocumentFile.isDocumentUri(context, url)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, url);
            if (documentFile != null && documentFile.exists()) return documentFile;
        }

        String path = null;

        Uri realUrl = url;
        // A Uri without a scheme, such as /data/user/0/a.txt, is given the file scheme so
        // Capacitor's resolver treats it as a local file.
        if (realUrl.isRelative()) {
            realUrl = new Uri.Builder().scheme("file").path(realUrl.getPath()).build();
        }
        try {
            path = com.getcapacitor.FileUtils.getFileUrlForUri(context, realUrl);
        } catch (Exception e) {
            Log.e(logTag, "getFileUrlForUri error", e);
        }
        // When no path can be resolved, a single-document wrapper built from a null Uri is
        // returned in place of null, and the callers shown go on to call exists() on it.
        if (path == null) {

            Log.d(logTag, "getDocumentFile url = null ");
            return DocumentFile.fromSingleUri(context, null);

        } else {
            return DocumentFile.fromFile(new File(path));

        }
    }

    /**
     * Returns the parent as a Uri, or null when the child or its parent is missing or any step
     * throws. Content Uris ask the DocumentFile for its parent. Other Uris go through
     * java.io.File, so the result is a scheme-less absolute path that isLocalPath treats as local.
     */
    public static Uri getParentUrl(Context context, Uri child) {
        try {
            DocumentFile document = MyFileUtils.getDocumentFile(context, child);
            if (document.exists()) {
                if ("content".equalsIgnoreCase(child.getScheme())) {
                    document = document.getParentFile();
                    if (document != null && document.exists())
                        return document.getUri();
                } else {

                    File file = new File(document.getUri().getPath()).getParentFile();
                    if (file != null && file.exists())
                        return Uri.parse(file.getAbsolutePath());
                }
            }
        } catch (Exception e) { e.printStackTrace();}
        return null;
    }

    /**
     * Lists the children of a tree directory Uri as tree-based document Uris, in the provider's
     * sortOrder. Only the document id column is requested. A failed query is logged and returns
     * the children gathered so far, which may be none.
     */
    public static Uri[] getChildrenUri(Context context, Uri parentUri, String sortOrder) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                DocumentsContract.getDocumentId(parentUri));
        ArrayList<Uri> uris = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, sortOrder);
            while (cursor.moveToNext()) {
                uris.add(DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0)));
            }
        } catch (Exception e) {
            Log.w(logTag, "Failed query: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uris.toArray(new Uri[uris.size()]);
    }


    /**
     * Makes sure parentDir exists. It first recurses upward to create any missing ancestor, then
     * creates parentDir by name inside its parent. It throws once it reaches an ancestor whose
     * getParentFile is null.
     */
    public static void  mkDir(Context context, DocumentFile parentDir) throws Exception {
        DocumentFile grandDir = parentDir.getParentFile();
        if (grandDir == null) {
            throw new Exception("parent directory is null");
        }
        if (!grandDir.exists()) mkDir(context, grandDir);
        if (!parentDir.exists())
            grandDir.createDirectory(parentDir.getName());

    }
    /**
     * Returns a thumbnail location as a string and creates one when needed. Media documents first
     * ask the MediaStore for a stored micro thumbnail; otherwise a square bitmap is cached in the
     * thumbnail folder. Returns null when nothing can be produced, and exceptions are swallowed.
     */
    public static String getThumbnail(Context context, Uri uri) {
        String path = null;
        try {
            if (FileUtils.isMediaDocument(uri)) {
                path = getThumbnailOfMedia(context, uri);

            }
            if (path == null) {
                Uri thumbnailUri = getAndSaveThumbnailOfCache(context, uri);
                if (thumbnailUri != null)
                    path = thumbnailUri.toString();
            }
        } catch (Exception e) { e.printStackTrace();}
        return path;
    }
    /**
     * Same lookup as getThumbnail, but it never generates anything. After the MediaStore attempt
     * it only reports a cached thumbnail file that already exists.
     */
    public static String getThumbnailOfExist(Context context, Uri uri) {
        String path = null;
        try {
            if (FileUtils.isMediaDocument(uri)) {
                path = getThumbnailOfMedia(context, uri);

            }
            if (path == null) {
                Uri thumbnailUri = getThumbnailOfCache(context, uri);
                if (thumbnailUri != null)
                    path = thumbnailUri.toString();
            }
        } catch (Exception e) { e.printStackTrace();}
        return path;
    }

    /**
     * Looks up the MediaStore micro thumbnail path for an image media document, or returns null.
     * Example: the document id image:42 splits into type image and id 42, which is passed to
     * queryMiniThumbnail; an id such as video:7 returns null at once.
     */
    public static String getThumbnailOfMedia(Context context, Uri uri ) throws Exception {
        String path = null;
        String documentId = DocumentsContract.getDocumentId(uri);
        String[] slice = documentId.split(":");
        String mediaType = slice[0];
        long mediaId = Long.parseLong(slice[1]);
        if ("video".equals(mediaType)) return null; // only image thumbnails are looked up here

        String[] MEDIA_THUMBNAIL_COLUMNS = new String[]{
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA
        };

        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                context.getContentResolver(),
                mediaId,
                MediaStore.Images.Thumbnails.MICRO_KIND,
                MEDIA_THUMBNAIL_COLUMNS);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int dataIndex = cursor.getColumnIndex(
                    MediaStore.Images.Thumbnails.DATA);
            if (dataIndex != -1) {
                path = cursor.getString(dataIndex);
            }
        }
        // The cursor is closed whether or not a row was found. A non-numeric id part makes
        // Long.parseLong throw before any query is made.
        if (cursor != null) cursor.close();
        return path;
    }

    /**
     * Finds a descendant of uriRoot by a slash-separated relative path. Returns null when the root
     * or any segment is missing, and the root itself when the path is empty.
     */
    public static DocumentFile getDocumentFileFromUrl(Context context, String relativePath, Uri uriRoot) throws Exception {
        //root must be valid uri
        DocumentFile root = getDocumentFile(context, uriRoot);
        if (!root.exists()) return null;
        if (relativePath.isEmpty()) return root;

        // For a tree root, the document id is built by appending the path to the tree's document
        // id. Example: primary:Download plus pics/a.png gives primary:Download/pics/a.png, which
        // is then checked with exists().
        if (DocumentsContract.isTreeUri(uriRoot)) {
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(uriRoot,
                    DocumentsContract.getTreeDocumentId(uriRoot)+"/"+relativePath);
            root = getDocumentFile(context, uri);
            if (root.exists()) return root;
            return null;

        }

        // Other roots are percent-decoded and then walked segment by segment with findFile. For
        // example, a%20b/c looks up "a b" and then c, and every entry along the way must be a
        // directory.
        relativePath = Uri.decode(relativePath);
        String[] names = relativePath.split("/");
        for (int i = 0; i < names.length; i++) {
            if (!root.isDirectory()) return null;
            root = root.findFile(names[i]);
            if (root != null) {
                if (!root.exists()) return null;
            } else {
                return null;
            }
        }
        return root;
    }
    /**
     * Walks relativePath below uriRoot, reusing existing directories and creating missing ones,
     * and returns the deepest one. Throws when the root is missing or not a directory, when a
     * segment names an existing non-directory, or when a missing segment must be created in a
     * directory that is not writable.
     */
    public static DocumentFile createDirectoryFromDocumentUri(Context context, String relativePath, Uri uriRoot) throws Exception {
        //root must be valid uri
        String[] names = relativePath.split("/");
        DocumentFile root = getDocumentFile(context, uriRoot);
        if (!root.exists()) throw new Exception("root directory invalid");
        if (!root.isDirectory()) throw new Exception("root directory invalid");
        for (int i = 0; i < names.length; i++) {
            DocumentFile file = root.findFile(names[i]);
            if (file != null && file.exists()) {
                if (!file.isDirectory())
                    throw new Exception("directory invalid:" + names[i]);
                root = file;
            } else {
                if (!root.canWrite())
                    throw new Exception("no permission to create file");
                // Each new directory becomes the parent for the next segment, so a/b/c can create
                // three levels in one pass.
                root = root.createDirectory(names[i]);
            }
        }
        return root;
    }

    public static Bitmap getThumbnailBitMap(Context context, Uri uri ) {
        return getThumbnailBitMap(context, uri, THUMBNAIL_WIDTH);
    }

    /**
     * Turns the Uri into a width-by-width bitmap, or returns null when the file is missing or
     * anything fails. Video types give a frame from MediaMetadataRetriever that is not resized.
     * Other files are decoded whole, then center-cropped and scaled by
     * ThumbnailUtils.extractThumbnail.
     */
    public static Bitmap getThumbnailBitMap(Context context, Uri uri, int width) {
        Bitmap bitmap = null;

        try {
            DocumentFile documentFile = getDocumentFile(context, uri);
            if (documentFile.exists()) {
                // A local Uri is swapped for the file: Uri of its DocumentFile so that both the
                // retriever and the ContentResolver can open it.
                if (isLocalPath(uri)) {
                    uri = documentFile.getUri();
                }
                String fileType = documentFile.getType();
                if (fileType != null && fileType.contains("video")) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(context, uri);
                    bitmap = retriever.getFrameAtTime();
                    retriever.release();

                } else {
                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                    Bitmap origin = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    bitmap = ThumbnailUtils.extractThumbnail(origin, width, width);
                }
            }
        } catch (Exception e) { e.printStackTrace();}
        return bitmap;
    }

    public static String getThumbnailOfBase64(Context context, Uri uri, int width) throws Exception {
        // The MIME type is guessed from the extension of the Uri's path and is used only to choose
        // PNG or JPEG output.
        String type = MyFileUtils.getMimeType(uri.getPath());
        return getThumbnailOfBase64(context, uri, width, type);
    }
    /**
     * Returns the thumbnail as a data URL, or null when the Uri is null or no bitmap can be made.
     * Example: type image/png gives PNG bytes with the prefix data:image/png;base64,. Any other
     * type, or null, gives JPEG at quality 80 with data:image/jpeg;base64,.
     */
    public static String getThumbnailOfBase64(Context context, Uri uri, int width, String type) throws Exception {
        String baseStr = null;
        if (uri != null) {
            Bitmap  bmp = getThumbnailBitMap(context, uri, width);
            if (bmp != null) {
                Bitmap.CompressFormat format;
                if (type != null && type.contains("png")) {
                    format = Bitmap.CompressFormat.PNG;
                } else {
                    format = Bitmap.CompressFormat.JPEG;
                }
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    bmp.compress(format, THUMBNAIL_QUALITY, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // Base64.DEFAULT wraps long output into lines, so the encoded text can contain
                    // newline characters.
                    baseStr = Base64.encodeToString(byteArray, Base64.DEFAULT);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (byteArrayOutputStream != null)
                        byteArrayOutputStream.close();
                }
                if (baseStr != null) {
                    String head = "data:image/jpeg;base64,";
                    if (format.equals(Bitmap.CompressFormat.PNG)) head = "data:image/png;base64,";
                    baseStr = head + baseStr;
                }

            }
        }
        return baseStr;
    }

    /**
     * Returns the thumbnail folder under the app's internal cache and creates it on first use;
     * getThumbnailPathOfCache names the files inside it.
     */
    public static String getThumbnailDirOfCache(Context context) {
        String path = context.getApplicationContext().getCacheDir().getPath()
                + File.separator + MyFileUtils.thumbnailDir;
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Builds the cache file name from the source Uri's hashCode plus an extension, which is kept
     * only if it is png, jpg or jpeg in any case. Examples: photo.PNG keeps .PNG, clip.mp4 becomes
     * .mp4.jpg, and a name without a dot gets .jpg. Uris with equal hashCode and extension share
     * one file.
     */
    public static String getThumbnailPathOfCache(Context context, Uri uri) {
        String cacheDir = MyFileUtils.getThumbnailDirOfCache(context);
        String fileName = uri.getLastPathSegment();
        String ext = "";
        int pos = fileName.lastIndexOf(".");
        if (pos > -1) {
            ext = fileName.substring(pos);
        }
        if (arrayContainsIgnoreCase(new String[] {".png", ".jpg", ".jpeg"}, ext) == false) {
            ext = ext + ".jpg";
        }
        return cacheDir + File.separator + uri.hashCode() + ext;
    }

    /**
     * Case-insensitive membership test; a null item is never contained.
     */
    private static Boolean  arrayContainsIgnoreCase(String[] array, String item) {
        if (item == null) return false;
        for (int i = 0; i < array.length; i++) {
            if (item.equalsIgnoreCase(array[i])) return true;
        }
        return false;
    }
    /**
     * Returns the cached thumbnail path as a scheme-less Uri when that file exists, otherwise
     * null. Only the folder may be created here.
     */
    public static Uri getThumbnailOfCache(Context context, Uri uri) {
        String path = MyFileUtils.getThumbnailPathOfCache(context, uri);
        Uri result = Uri.parse(path);
        File file = new File(result.getPath());
        if (file.exists()) return result;
        return null;
    }

    /**
     * Cache first: reuses an existing thumbnail, otherwise renders a 96-pixel square and writes
     * it. Returns null if either step fails.
     */
    public static Uri getAndSaveThumbnailOfCache(Context context, Uri uri) {
        Uri path = MyFileUtils.getThumbnailOfCache(context, uri);
        if (path == null) {
            Bitmap bmp = MyFileUtils.getThumbnailBitMap(context, uri);
            if (bmp != null) {
                path = MyFileUtils.saveThumbnailOfCache(context, bmp, uri);
            }
        }
        return path;
    }
    /**
     * Writes the bitmap to the path from getThumbnailPathOfCache and returns that path as a Uri,
     * or null on failure. The format follows the source's MIME type, so a .mp4 source is stored as
     * JPEG bytes under a name ending in .mp4.jpg.
     */
    public static Uri saveThumbnailOfCache(Context context, Bitmap bitmap, Uri uri ) {
        Log.d(logTag, "saveThumbnailOfCache:" + uri.toString());
        String path = MyFileUtils.getThumbnailPathOfCache(context, uri);
        Uri result = Uri.parse(path);
        File file = new File(result.getPath());
        try {
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.CompressFormat format;
            String type = getMimeType(uri.getPath());
            if (type != null && type.contains("png")) {
                format = Bitmap.CompressFormat.PNG;
            } else {
                format = Bitmap.CompressFormat.JPEG;
            }
            bitmap.compress(format, THUMBNAIL_QUALITY, out);
            out.flush();
            out.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
    /**
     * Delegates to Capacitor's AssetUtil to turn a name into a Uri.
     */
    public static Uri getContentUri(Context context, String filename ) {
        return AssetUtil.getInstance(context).parse(filename);
    }

    public static Uri getMediaUri(Context context, File file) {
        // The authority must equal the FileProvider authority declared for the app, and the file
        // must lie under one of that provider's configured paths, or FileProvider throws.
        return FileProvider.getUriForFile(context, "link.pplink.fileProvider", file);
    }

    /**
     * Takes the extension from the path the way MimeTypeMap parses URLs and maps it to a MIME
     * type. Returns null when the extension has no mapping.
     */
    public static String getMimeType(String path) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    /**
     * Decides thumbnail support from the lowercased suffix starting at the last dot. Examples:
     * IMG.JPG gives .jpg and true, README gives an empty suffix and false, photo.heic gives false.
     */
    public static  Boolean canThumbnailable(String fileName) {
        if (fileName.isEmpty()) return false;
        String ext = "";
        int pos = fileName.lastIndexOf(".");
        if (pos > -1) {
            ext = fileName.substring(pos);
        }
        return thumbnailableExts.contains(ext.toLowerCase());

    }
    /**
     * Returns the shared folder under the app's external cache and creates it on demand; every
     * copy made for sharing is placed here.
     */
    public static String getSharedDirOfCache(Context context) {
        String path = context.getApplicationContext().getExternalCacheDir().getPath()
                + File.separator + MyFileUtils.sharedDir;
        File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Returns a readable local File for the Uri, copying into the shared folder when needed, and
     * rethrows any failure after logging it. nameConf, when set, is the name the shared copy must
     * have.
     */
    public static File  getMySharedFileByUri(Context context, Uri uri, String nameConf) throws Exception {
        File file = null;
        try {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String localPath = getSharedFilePath(context, uri, nameConf);
                if (localPath.isEmpty()) throw new Exception("Not found");
                file = new File(localPath);

            } else {
                file = new File(uri.getPath() );
                if (!file.exists() || !file.canRead()) {
                    throw new Exception("Can not read");
                }
                String origin = file.getPath();
                String fileName = file.getName();
                Long fileSize = file.length();
                if (nameConf == null || nameConf.isEmpty()) {
                    if (fileName != null) {
                        nameConf = fileName;
                    } else {
                        nameConf = "temp_" + String.valueOf(System.currentTimeMillis());
                    }
                }
                // A file already under the app's own package directory and carrying the wanted
                // name is used in place; anything else is copied. Example: /sdcard/Download/a.pdf
                // with no nameConf becomes shared/a.pdf.
                if (!origin.contains("/link.pplink/") ||
                        !fileName.equals(nameConf) ) {

                    String sharedDirPath = getSharedDirOfCache(context);
                    String newName = sharedDirPath + "/" + nameConf;
                    File newFile = new File(newName);
                    // Rejects names that would land outside the shared folder, such as ../x.
                    if (!isInsideDir(new File(sharedDirPath), newFile)) {
                        throw new Exception("Invalid file name");
                    }
                    // An existing copy of the same length is reused, so repeated calls do not copy
                    // again; copy is called without overwrite.
                    if (!newFile.exists() || newFile.length() != fileSize) {
                        copy(origin,  newFile.getPath(), context, false);
                    }
                    file = newFile;
                }

            }
            if (!file.exists()) {
                throw new Exception("Not found");
            }
            if (!file.canRead()) {
                throw new Exception("Permission denied");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return file;
    }

    public static Uri getMySharedUriByFile(Context context, File file) throws Exception {
        // Exposes a shared copy to other apps through the FileProvider.
        return getMediaUri(context, file);
    }

    public static String getSharedFilePath(Context context, Uri input ) {
        // Copies under the source's own display name.
        return getSharedFilePath(context, input, null);
    }
    /**
     * For tree and document URIs, the name and size come from DocumentFile; for any other URI they
     * come from the resolver's OpenableColumns. Returns "" when it fails, also when the copy
     * breaks off. An existing target of the same length is reused without copying.
     */
    public static String getSharedFilePath(Context context, Uri input, String newName) {
        String localFile = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            String name;
            Long fileSize = 0l;
            if (isTreeUri(input)) {
                DocumentFile documentFile = DocumentFile.fromTreeUri(context, input);
                name = documentFile.getName();
                fileSize = documentFile.length();
                input = documentFile.getUri();
            } else if (DocumentFile.isDocumentUri(context, input)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, input);
                name = documentFile.getName();
                fileSize = documentFile.length();
                input = documentFile.getUri();
            } else {
                Cursor cursor = context.getContentResolver().query(input, null, null, null, null);

                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                name = cursor.getString(nameIndex);
                fileSize =  cursor.getLong(sizeIndex);
                cursor.close();
            }
            String savePath = getSharedDirOfCache(context);

            // When neither a requested name nor a display name exists, the copy is named temp_
            // followed by the current time in milliseconds.
            if (newName == null || newName.isEmpty()) {
                if (name != null) {
                    newName = name;
                } else {
                    newName = "temp_" + String.valueOf(System.currentTimeMillis());
                }
            }

            File newFile = new File(savePath, newName);
            // The name is resolved against the shared folder and checked with isInsideDir, so a
            // name such as ../../x cannot place the copy anywhere else.
            if (!isInsideDir(new File(savePath), newFile)) {
                throw new Exception("Invalid file name");
            }
            localFile = newFile.getPath();
            Log.d(logTag, "getSharedFilePath: " + newFile.getPath() + " size:" + fileSize.toString());
            if (newFile.exists() && newFile.length() == fileSize) {
                return newFile.getPath();
            }

            in = context.getContentResolver().openInputStream(input);
            out = new FileOutputStream(newFile);

            // a zero-length buffer would make read() return 0 forever
            byte[] buf = new byte[Math.max(Math.min(in.available(),1024*1024), 8192) ];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            localFile = null;
        } finally {
            if (in!= null) {
                try {
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // localFile is cleared on any exception, so callers get an empty string and not the path
        // of a partial file.
        return localFile != null ? localFile : "";
    }
    /**
     * Compares canonical paths, so .. and symbolic links are resolved first. The separator is
     * appended before startsWith, so /cache/shared2/x does not count as inside /cache/shared, and
     * the folder itself is not inside itself.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Deletes entries in the shared folder last modified more than three days ago. A file modified
     * 259,200,001 ms before now is removed; one modified exactly 259,200,000 ms before is kept.
     */
    public static void clearSharedFiles(Context context) {
        String path = getSharedDirOfCache(context);
        File file = new File(path);
        File[] files = file.listFiles( );
        Long now = System.currentTimeMillis();
        for (File f : files) {
            if (f.lastModified() + CLEAR_DURATION < now) {
                f.delete();
            }
        }
    }
    /**
     * A Uri with no scheme, such as a bare path, counts as local along with file: Uris; copy and
     * getThumbnailBitMap use this test to swap in a file: Uri.
     */
    static public Boolean isLocalPath(Uri url) {
        String scheme = url.getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme);
    }

    /**
     * Copies an asset to outputPath in 1 KiB chunks. Returns true on success and false on any
     * exception, which is only logged.
     */
    public static  boolean  copyFileFromAsset(AssetManager assetManager, String originalPath, String outputPath) {
        boolean result = false;
        try {
            InputStream inStream = assetManager.open(originalPath);
            File file = new File(outputPath);
            file.createNewFile();
            OutputStream outStream = new FileOutputStream(outputPath);
            byte[] buf = new byte[1024];
            int len;
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }
            inStream.close();
            outStream.flush();
            outStream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Splits a Uri into its parent Uri and last name. The pair holds nulls when the child has no
     * path or any step throws.
     */
    public static Pair<Uri, String> getParentUriAndFileName(Context context, Uri child) {
        Pair<Uri, String> result = new  Pair<>(null , null);
        String fileName = null;
        try {
            if (DocumentsContract.isDocumentUri(context, child)) {
                String id = DocumentsContract.getDocumentId(child);
                // Limit 2 keeps any colons after the first inside the path part. Example:
                // primary:Download/a.txt gives name a.txt and parent id primary:Download, built on
                // the child's tree. An id with no slash after the colon makes substring throw, so
                // the null pair is returned.
                String[] blocks = id.split(":", 2);
                String wholePath = blocks[1];
                fileName = wholePath.substring(wholePath.lastIndexOf("/") + 1);
                String parentPath = wholePath.substring(0, wholePath.lastIndexOf("/") )  ;
                Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(child, blocks[0] + ":" + parentPath);
                result = new  Pair<>(parentUri, fileName);
            } else {
                String path = child.getPath();

                if (path == null) return result;
                fileName = path.substring(path.lastIndexOf("/") + 1);
                Uri parentUri = Uri.parse(child.toString().substring(0, child.toString().lastIndexOf("/")));
                result = new  Pair<>(parentUri, fileName);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Immutable holder for two values. equals requires exactly the same class and compares both
     * values with Objects.equals, and hashCode is built from both, so equal pairs hash the same.
     */
    public static  class  Pair<F, S> {
        public final F first;
        public final S second;

        /** Constructor for a Pair. */
        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        /** Checks the two objects for equality by delegating to their respective {@link Object#equals(Object)} methods. */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Pair pair = (Pair) o;
            return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
        }

        @Override
        public int hashCode() {
            return Objects.hash(first, second);
        }

        /** Return string formatted as Pair{first=&lt;first>, second=&lt;second>}. */
        @Override
        public String toString() {
            return "Pair{" + "first=" + first + ", second=" + second + '}';
        }

    }
}
