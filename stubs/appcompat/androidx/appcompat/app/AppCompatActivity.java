package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
 * framework Activity, so the app's activities run on the framework theme.
 */
public class AppCompatActivity extends Activity {
}
