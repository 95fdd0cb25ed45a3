package link.pplink;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;

/**
 * The node of a file that another app shares in. A content Uri that is neither a document nor a
 * file (another app's provider) gets its name, size and type from the resolver.
 */
public class SharedFileNode extends FileNode {
    private final Context context;

    public SharedFileNode(Context context, Uri uri, Boolean listChildren, Boolean deep) throws Exception {
        super(context, uri, listChildren, deep);
        this.context = context;
    }

    @Override
    public JSObject toJs() throws Exception {
        JSObject node = super.toJs();
        if (!node.getString("name", "").isEmpty()) {
            return node;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                node.put("name", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                node.put("size", cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        String mime = context.getContentResolver().getType(uri);
        if (mime != null) {
            node.put("mime", mime);
        }
        node.put("type", mime == null || mime.isEmpty() ? "file" : mime);
        return node;
    }
}
