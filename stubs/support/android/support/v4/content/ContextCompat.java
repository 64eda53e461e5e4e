package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the Android support library's ContextCompat: the called member only, handing on to
 * the framework.
 */
public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // The framework method needs API 23; the support library's version works on every level.
        return context.checkSelfPermission(permission);
    }
}
