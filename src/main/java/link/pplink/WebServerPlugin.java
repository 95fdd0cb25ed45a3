/*
 * Registers a Capacitor plugin named WebServerPlugin that declares no methods of its own.
 */
package link.pplink;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebServerPlugin")
public class WebServerPlugin extends Plugin {
}
