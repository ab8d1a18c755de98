package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, which is served only as an AAR whose
 * classes and theme resources Maven cannot link. It is a plain Activity, so the options menu
 * shows in the framework's own action bar.
 */
public class AppCompatActivity extends Activity {
}
