package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's AppCompatActivity, which the registries here do not
 * serve: the app's activities use only what the framework's Activity already gives.
 */
public class AppCompatActivity extends Activity {
}
