/*
 * Forwards an incoming intent to the app's launch activity. It copies the extras, exposes the
 * intent's data URI as EXTRA_STREAM, starts the launcher activity and then finishes itself.
 */
package link.pplink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class IntentHandlerActivity extends AppCompatActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getBaseContext().getPackageName());
        Uri uri = this.getIntent().getData();
        if (bundle != null) {
            intent.putExtras(bundle);
            // An EXTRA_STREAM already present in the extras wins; the URI only fills it when it is
            // absent.
            if (uri != null && bundle.get(Intent.EXTRA_STREAM) == null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }
        this.startActivity(intent);
        this.finish();
    }

    public void onStart() {
        super.onStart();
    }

}
