/*
 * Registers a Capacitor plugin named WebRTCPlugin that declares no methods of its own.
 */
package link.pplink;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebRTCPlugin")
public class WebRTCPlugin extends Plugin {
}
