/*
 * Registers a Capacitor plugin named FileDownloaderPlugin that declares no methods of its own.
 */
package link.pplink;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FileDownloaderPlugin")
public class FileDownloaderPlugin extends Plugin {
}
