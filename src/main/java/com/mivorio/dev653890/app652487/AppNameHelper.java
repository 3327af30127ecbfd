/*
 * Resolves the app's display name in two steps: getAppNameRes picks a string resource id for the
 * label, and getAppName turns such an id into text.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;

/** The app's name, kept by the screens as a string resource id. */
final class AppNameHelper {
    private AppNameHelper() {
    }

    /** The string resource id of the app's label. */
    static int getAppNameRes(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the manifest gives no label resource, so the app's own app_name
        // string is used instead.
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    /** The app's name from the id getAppNameRes(Context) gave; -1 or 0 reads the label itself. */
    static String getAppName(Context context, int nameRes) {
        return nameRes > 0 ? context.getString(nameRes)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
