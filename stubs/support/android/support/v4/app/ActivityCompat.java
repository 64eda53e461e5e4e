package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the Android support library's ActivityCompat: the called member only, handing on
 * to the framework.
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This skips the API level check the support library makes; the framework method needs API
        // 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
