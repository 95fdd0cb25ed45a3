/*
 * Describes one file or directory from a document URI or a DocumentFile. It fills in name, mime,
 * type ("dir", the mime, or "file" when the mime is empty), size, lastModified, an optional
 * thumbnail and, for directories, child URIs or nested child nodes. toJSON, toJs and toJSOfDeep
 * turn that state into maps with the same keys. The static getNodeOfDeep and lsDir build maps
 * straight from the documents without keeping FileNode instances: lsDir returns one sorted page of
 * a directory, and getNodeOfDeep walks a whole subtree.
 */
package link.pplink;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileNode {
    public Uri uri = null;
    private Context context = null;
    /**
     * Only the sortField constructor sets this from FileUtils.isLocal; nodes built by the other
     * constructors keep true.
     */
    public Boolean isLocal = true;
    public String url = "";
    /**
     * Every constructor sets this equal to url, so the two serialized keys always match.
     */
    public String path = "";
    /**
     * Stays empty unless the relativePath constructor built this node.
     */
    public String relativePath = "";
    private String name = "";
    /**
     * "dir" for directories; otherwise the mime type, or "file" when the mime is empty.
     */
    private String type = "";
    private String ext = "";
    private String mime = "";

    private Long size = 0L;
    private Long lastModified = 0L;
    /**
     * Stays null for readable directories and for names that MyFileUtils.canThumbnailable rejects.
     */
    private String thumbnail = null;
    /**
     * Raw result of listFiles; childrenUris below is what toJSON and toJs serialize under
     * "children".
     */
    private DocumentFile[] children = null;
    private Uri[] childrenUris = null;
    /**
     * Filled only when deep or relativePath listing recurses, and read only by toJSOfDeep.
     */
    private ArrayList<FileNode> childrenNode = new ArrayList<>();

    static String logTag = "FileNode";
    /**
     * Set only by the sortField constructor, from the first query column.
     */
    private String documentId = "";

    /**
     * Wraps a DocumentFile the caller already holds; with listChildren and deep both true, it
     * recursively builds the entire subtree before returning.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileNode(Context context, Uri fileUri, DocumentFile doc, Boolean listChildren, Boolean deep) {
        uri = fileUri;
        this.context = context;
        url = uri.toString();
        path = url;
        setInfoByDocumentFile(context, doc, listChildren, deep);
    }

    /**
     * Recurses through every readable subdirectory and passes listChildren true to each child, so
     * the requested flag only controls the top level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileNode(Context context, Uri fileUri, DocumentFile doc, String relativePath, Boolean listChildren) {
        uri = fileUri;
        this.context = context;
        url = uri.toString();
        path = url;
        setInfoByDocumentFile(context, doc, relativePath, listChildren);
    }

    /**
     * Looks the DocumentFile up from the URI; if it is missing or the lookup throws, every field
     * except uri, url and path keeps its default.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileNode(Context context, Uri documentUri, Boolean listChildren, Boolean deep) throws Exception {
        uri = documentUri;
        this.context = context;
        url = uri.toString();
        path = url;
        setInfoByDocumentFile(context, documentUri, listChildren, deep);
    }

    /**
     * First asks the content provider directly for the five document columns, then falls back to
     * DocumentFile only when no row was read. A null uri leaves every field at its default.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileNode(Context context, Uri uri, Boolean includeChildren, String sortField) throws Exception {
        this.uri = uri;
        this.context = context;
        if (uri != null) {
            url = uri.toString();
            isLocal = FileUtils.isLocal(url);
            path = url;
            Boolean detectedByUri = false;
            Uri docUri = uri;
            // A tree URI that is not itself a document URI is turned into the document URI of the
            // tree's root document, so the query below returns a single row describing that
            // document.
            if (!DocumentsContract.isDocumentUri(context, uri)) { // 并非文档树的根目录uri
                if (MyFileUtils.isTreeUri(uri)) {
                    String documentId = DocumentsContract.getTreeDocumentId(uri);
                    docUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                }
            }
            if (DocumentsContract.isDocumentUri(context, docUri)) {
                String[] projection = new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED};
                Cursor cursor = null;
                try {
                    // Because the projection fixes the column order, indices 0 to 4 below map to
                    // id, name, size, mime and lastModified.
                    cursor = context.getContentResolver().query(docUri, projection, null, null, sortField);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) { // 建议先判断是否有值再读取值
                            // The flag is set before the column reads, so an exception while
                            // reading them still skips the DocumentFile fallback and leaves the
                            // fields partly filled.
                            detectedByUri = true;
                            documentId = cursor.getString(0);
                            name = cursor.getString(1);
                            size = cursor.getLong(2);
                            mime = cursor.getString(3);
                            lastModified = cursor.getLong(4);
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                                type = "dir";
                                if (includeChildren) {
                                    // Only child URIs are gathered here; childrenNode stays empty,
                                    // so toJSOfDeep returns no nested children for a node built
                                    // this way.
                                    childrenUris = MyFileUtils.getChildrenUri(context, docUri, sortField);
                                }
                            } else {
                                type = mime.isEmpty() ? "file" : mime;
                                if (MyFileUtils.canThumbnailable(name)) {
                                    // The thumbnail is looked up from the original uri, not from
                                    // the converted docUri.
                                    thumbnail = MyFileUtils.getThumbnailOfExist(context, uri);
                                }
                            }
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (!detectedByUri) {
                // 如果通过 uri 无法获取 name、mime、size和lastModified，只能使用 DocumentFile 来获取
                setInfoByDocumentFile(context, uri, includeChildren, false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setInfoByDocumentFile(Context context, Uri docUri, Boolean listChildren, Boolean deep) {
        try {
            DocumentFile doc = MyFileUtils.getDocumentFile(context, docUri);
            if (doc.exists()) {
                setInfoByDocumentFile(context, doc, listChildren, deep);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setInfoByDocumentFile(Context context, DocumentFile doc, Boolean listChildren, Boolean deep) {
        try {
            if (doc.exists()) {
                name = doc.getName();
                mime = doc.getType();
                if (doc.isDirectory()) {
                    type = "dir";
                } else {
                    type = mime.isEmpty() ? "file" : mime;
                }
                size = doc.length();
                lastModified = doc.lastModified();
                // The thumbnail branch runs for files and also for directories that cannot be
                // read.
                if (doc.isDirectory() && doc.canRead()) {
                    if (listChildren) {
                        this.children = doc.listFiles();
                        ArrayList<Uri> childrenUrisArrayList = new ArrayList<>();
                        for (int i = 0; i < children.length; i++) {
                            Uri childUri = children[i].getUri();
                            childrenUrisArrayList.add(childUri);
                            // Each child is built with deep true, so the whole tree below this
                            // node is read eagerly, one FileNode per entry.
                            if (deep) {
                                FileNode childNode = new FileNode(context, childUri, children[i], true, true);
                                childrenNode.add(childNode);
                            }
                        }
                        // Child URIs keep the order that listFiles returned.
                        childrenUris = childrenUrisArrayList.toArray(new Uri[childrenUrisArrayList.size()]);
                    }
                } else if (MyFileUtils.canThumbnailable(name)) {
                    thumbnail = MyFileUtils.getThumbnailOfExist(context, uri);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Same as the public variant, except that child nodes are always built and each one carries a
     * path of names joined by "/" from the caller's starting relativePath.
     */
    private void setInfoByDocumentFile(Context context, DocumentFile doc, String relativePath, Boolean listChildren) {
        this.relativePath = relativePath;
        try {
            if (doc.exists()) {
                name = doc.getName();
                mime = doc.getType();
                if (doc.isDirectory()) {
                    type = "dir";
                } else {
                    type = mime.isEmpty() ? "file" : mime;
                }
                size = doc.length();
                lastModified = doc.lastModified();
                if (doc.isDirectory() && doc.canRead()) {
                    if (listChildren) {
                        children = doc.listFiles();
                        ArrayList<Uri> childrenUrisArrayList = new ArrayList<>();
                        for (int i = 0; i < children.length; i++) {
                            Uri childUri = children[i].getUri();
                            childrenUrisArrayList.add(childUri);
                            // For example, relativePath "docs" and a child named "a.txt" give the
                            // child "docs/a.txt".
                            FileNode childNode = new FileNode(context, childUri, children[i], relativePath + "/" + children[i].getName(), true);
                            childrenNode.add(childNode);
                        }
                        childrenUris = childrenUrisArrayList.toArray(new Uri[childrenUrisArrayList.size()]);
                    }
                } else if (MyFileUtils.canThumbnailable(name)) {
                    thumbnail = MyFileUtils.getThumbnailOfExist(context, uri);
                }
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * The "children" key holds child URI strings and appears only for directories whose children
     * were listed. A null thumbnail passed to JSONObject.put removes that key instead of storing
     * null.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject node = new JSONObject();
        node.put("url", url);
        node.put("path", path);
        node.put("relativePath", relativePath);
        node.put("isLocal", isLocal);
        node.put("name", name);
        node.put("type", type);
        node.put("mime", mime);
        node.put("size", size);
        node.put("lastModified", lastModified);
        node.put("thumbnail", thumbnail);
        if (type == "dir" && childrenUris != null) {
            JSONArray childrenUrl = new JSONArray();
            for (int i = 0; i < childrenUris.length; i++) {
                childrenUrl.put(childrenUris[i].toString());
            }
            node.put("children", childrenUrl);
        }
        return node;
    }

    /**
     * Same keys and rules as toJSON, but builds Capacitor JSObject and JSArray values.
     */
    public JSObject toJs() throws Exception {
        JSObject node = new JSObject();
        node.put("url", url);
        node.put("path", path);
        node.put("relativePath", relativePath);
        node.put("isLocal", isLocal);
        node.put("name", name);
        node.put("type", type);
        node.put("mime", mime);
        node.put("size", size);
        node.put("lastModified", lastModified);
        node.put("thumbnail", thumbnail);
        if (type == "dir" && childrenUris != null) {
            JSArray childrenUrl = new JSArray();
            for (int i = 0; i < childrenUris.length; i++) {
                childrenUrl.put(childrenUris[i].toString());
            }
            node.put("children", childrenUrl);
        }
        return node;
    }

    /**
     * Walks the subtree directly and creates no FileNode instances, so the result has no isLocal,
     * thumbnail or relativePath keys. A readable empty directory gets "children": [], while
     * toJSOfDeep leaves the key out.
     */
    public static JSObject getNodeOfDeep(Context context, Uri fileUri, DocumentFile doc) throws Exception {
        String url = fileUri.toString();
        String path = url;
        String name = doc.getName();
        String mime = doc.getType();
        String type;
        if (doc.isDirectory()) {
            type = "dir";
        } else {
            type = mime.isEmpty() ? "file" : mime;
        }
        Long size = doc.length();
        Long lastModified = doc.lastModified();
        JSObject node = new JSObject();
        node.put("url", url);
        node.put("path", path);
        node.put("name", name);
        node.put("type", type);
        node.put("mime", mime);
        node.put("size", size);
        node.put("lastModified", lastModified);
        if ("dir".equals(type) && doc.canRead()) {
            JSArray children = new JSArray();
            DocumentFile[] docs = doc.listFiles();
            for (DocumentFile child : docs) {
                JSObject childNode = getNodeOfDeep(context, child.getUri(), child);
                children.put(childNode);
            }
            node.put("children", children);
        }

        return node;
    }

    /**
     * Children come from childrenNode, so nesting appears only for nodes built with deep or
     * relativePath listing; an empty list omits "children", and relativePath is never written.
     */
    public JSObject toJSOfDeep() throws Exception {
        JSObject node = new JSObject();
        node.put("url", url);
        node.put("path", path);
        node.put("isLocal", isLocal);
        node.put("name", name);
        node.put("type", type);
        node.put("mime", mime);
        node.put("size", size);
        node.put("lastModified", lastModified);
        node.put("thumbnail", thumbnail);
        if ("dir".equals(type) && childrenNode.size() > 0) {
            JSArray children = new JSArray();
            for (int i = 0; i < childrenNode.size(); i++) {
                children.put(childrenNode.get(i).toJSOfDeep());
            }
            node.put("children", children);
        }
        return node;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSArray lsDir(Context context, Uri dirUri, DocumentFile dirDoc, int skip, int limit, String order) throws Exception {
        if (dirDoc == null || !dirDoc.exists() || !dirDoc.isDirectory()) {
            throw new Exception("directory no exist");
        }
        if (!dirDoc.canRead()) {
            throw new Exception("no permission");
        }
        JSArray returnNodes = new JSArray();
        FileBaseNode[] nodes = new FileBaseNode[] {};
        int childrenCount = 0;
        // Tree URIs are listed with a single provider query, which avoids a DocumentFile lookup
        // for each child.
        if (DocumentsContract.isTreeUri(dirUri)) { // tree Uri：直接通过 ContentResolver 查询子文档
            // A document URI inside a tree lists that document's children; a bare tree URI lists
            // the children of the tree root.
            String documentId = DocumentsContract.isDocumentUri(context, dirUri) ? DocumentsContract.getDocumentId(dirUri) : DocumentsContract.getTreeDocumentId(dirUri);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(dirUri, documentId);
            String[] projection = new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED};
            Cursor cursor = null;
            try {
                // No sort order is requested from the provider, because sorting is done locally
                // afterwards.
                cursor = context.getContentResolver().query(childrenUri, projection, null, null, null);
                // An empty directory returns at once, before sorting and paging.
                if (cursor.getCount() != 0) {
                    childrenCount = cursor.getCount();
                    cursor.moveToFirst();
                    int idIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                    int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                    int mimeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                    int lastModifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                    int sizeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE);
                    nodes = new FileBaseNode[childrenCount];
                    int index = 0;
                    do {
                        // Each child URI is built under the same tree as dirUri.
                        Uri childUri = DocumentsContract.buildDocumentUriUsingTree(dirUri, cursor.getString(idIndex));
                        String name = cursor.getString(nameIndex);
                        String mime = cursor.getString(mimeIndex);
                        Long size = cursor.getLong(sizeIndex);
                        Long lastModified = cursor.getLong(lastModifiedIndex);
                        nodes[index] = new FileBaseNode(context, childUri, name, mime, lastModified, size);
                        index++;
                    } while(cursor.moveToNext());
                } else {
                    return returnNodes;
                }
            } catch (Exception error) {
                // Unlike the constructors, errors here are logged and then rethrown to the caller.
                error.printStackTrace();
                throw error;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else {
            // Other URIs go through DocumentFile.listFiles, and each entry is wrapped directly.
            DocumentFile[] docs = dirDoc.listFiles();
            childrenCount = docs.length;
            nodes = new FileBaseNode[childrenCount];
            for (int i = 0; i < childrenCount; i++) {
                nodes[i] = new FileBaseNode(context, docs[i]);
            }
        }

        // 排序
        String orderField = order == null ? "" : order;
        // For example, "-size" gives desc true and sorts on "size". Null or "" leaves the listing
        // order untouched.
        Boolean desc = orderField.startsWith("-");
        orderField = desc ? orderField.substring(1) : orderField;
        if (!orderField.isEmpty()) {
            // Arrays.sort on objects is stable, so an unknown field, whose comparator always
            // returns 0, keeps the original order.
            Arrays.sort(nodes, getComparatorBySort(orderField, desc));
        }

        // Example: with 10 children, skip 3 and limit 4, the end becomes 7 and indices 3 to 6 are
        // returned. With skip 8 and limit 5, 13 is not below 10, so indices 8 and 9 are returned.
        // When skip is 10 or more, the result is empty.
        if (childrenCount > skip) {
            if (limit != 0 && (skip + limit) < childrenCount) {
                childrenCount = skip + limit;
            }
            for (int i = skip; i < childrenCount; i++) {
                JSObject node = nodes[i].toJs();
                returnNodes.put(node);
            }
        }
        return returnNodes;
    }

    /**
     * Descending order swaps the two arguments instead of negating the result. Names and types are
     * compared ignoring case, and size and lastModified numerically.
     */
    public static Comparator getComparatorBySort(String sort, Boolean desc) {
        return new Comparator<FileBaseNode>() {
            @Override
            public int compare(FileBaseNode item1, FileBaseNode item2) {
                FileBaseNode first = desc ? item2 : item1;
                FileBaseNode second = desc ? item1 : item2;
                switch (sort) {
                    case "name":
                        return first.name.compareToIgnoreCase(second.name);
                    case "size":
                        return Long.compare(first.size, second.size);
                    case "type":
                        return first.type.compareToIgnoreCase(second.type);
                    case "lastModified":
                        return Long.compare(first.lastModified, second.lastModified);
                    default:
                        return 0;
                }
            }
        };
    }
}
