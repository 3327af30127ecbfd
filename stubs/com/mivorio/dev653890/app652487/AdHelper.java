package com.mivorio.dev653890.app652487;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: nothing is loaded and the ad slot
 * (R.id.contentAdLayout) stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the slot with a content ad; the slot stays empty. */
    static void loadInto(Activity activity, LinearLayout slot) {
    }

    /** Would refresh the ad session when a screen restarts. */
    static void resume() {
    }
}
