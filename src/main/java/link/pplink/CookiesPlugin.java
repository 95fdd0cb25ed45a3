/*
 * Registers a Capacitor plugin named CookiesPlugin that declares no methods of its own.
 */
package link.pplink;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CookiesPlugin")
public class CookiesPlugin extends Plugin {
}
