/*
 * Parses one text message from the page: an optional "<length>##" prefix lets the receiver check
 * completeness, and any header up to a comma is stripped before the base64 is decoded on demand.
 */
package link.pplink;

import android.util.Base64;

public class FileWriterMessage {
    public String data;
    public int size = 0;
    public int rxSize = 0;
    public int byteSize = 0;
    public String base64 = "";
    public byte[] bytes;

    public FileWriterMessage(String data) {
        this.data = data;
        setSize();
        setBase64();
    }

    private void setSize() {
        // For example, "12##" followed by 12 characters gives size 12 and rxSize 12. Without "##"
        // the two are always equal, and a non-numeric prefix makes parseInt throw.
        int index = this.data.indexOf("##");
        if (index > -1) {
             size = Integer.parseInt(this.data.substring(0, index));
             rxSize = this.data.substring(index + 2).length();
        } else {
            size = rxSize = this.data.length();
        }
    }

    private void setBase64() {
        // Only a comma within the first 50 characters counts as the end of a header.
        int index = this.data.substring(0, Math.min(50, this.data.length())).indexOf(",");
        if (index > -1) {
            base64 = this.data.substring(index + 1);
        } else {
            base64 = this.data;
        }
    }

    /**
     * Must run before bytes or byteSize are read; malformed base64 makes Base64.decode throw.
     */
    public void setBytes() {
        bytes = Base64.decode(base64, Base64.NO_WRAP);
        byteSize = bytes.length;
    }
}
