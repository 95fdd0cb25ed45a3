package link.pplink;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: MainActivity under Robolectric; each line of the file named by -Dcalls (one JSON
 * call: pluginId, methodName, options) goes through the bridge, and every script sent back to the
 * page is printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        App.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                JSONObject call = new JSONObject(line);
                App.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            }
        }
        App.scripts.forEach(System.out::println);
        App.stop();
    }
}
