/*
 * Builds one listing entry either from raw column values or from a DocumentFile, derives its type
 * from the mime, and turns it into the JSON node the page receives through toJs.
 */
package link.pplink;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSObject;

/**
 * One entry of a directory listing (FileNode.lsDir): the fields that the listing sorts on, and the
 * node in FileNode's form.
 */
public class FileBaseNode {
    private final Context context;
    public Uri uri;
    public String name;
    public String type;
    public String mime;
    public Long size;
    public Long lastModified;

    public FileBaseNode(Context context, Uri uri, String name, String mime, Long lastModified, Long size) {
        this.context = context;
        this.uri = uri;
        // A null name or mime becomes "", so later code can call string methods on them without a
        // null check.
        this.name = name == null ? "" : name;
        this.mime = mime == null ? "" : mime;
        this.lastModified = lastModified;
        this.size = size;
        // The directory mime gives "dir"; any other mime is itself the type, and an empty one
        // gives "file", so "image/png" stays "image/png" and a null mime ends as "file".
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(this.mime)) {
            type = "dir";
        } else {
            type = this.mime.isEmpty() ? "file" : this.mime;
        }
    }

    public FileBaseNode(Context context, DocumentFile doc) {
        // A directory gets the directory mime whatever getType reports, so its type is always
        // "dir".
        this(context, doc.getUri(), doc.getName(), doc.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : doc.getType(), doc.lastModified(), doc.length());
    }

    public JSObject toJs() {
        String url = uri.toString();
        JSObject node = new JSObject();
        node.put("url", url);
        // url and path carry the same uri string, and relativePath is left empty.
        node.put("path", url);
        node.put("relativePath", "");
        node.put("isLocal", FileUtils.isLocal(url));
        node.put("name", name);
        node.put("type", type);
        node.put("mime", mime);
        node.put("size", size);
        node.put("lastModified", lastModified);
        // A thumbnail is looked up only for names that canThumbnailable accepts; otherwise the
        // field is null.
        node.put("thumbnail", MyFileUtils.canThumbnailable(name) ? MyFileUtils.getThumbnailOfExist(context, uri) : null);
        return node;
    }
}
