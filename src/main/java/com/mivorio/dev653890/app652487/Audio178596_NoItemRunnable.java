/*
 * Runnable that closes dialog 3 on Audio178596 and shows a long toast saying track info could not
 * be obtained; no info fields change.
 */
package com.mivorio.dev653890.app652487;

import android.widget.Toast;

// Called when track info could not be retrieved.
final class Audio178596_NoItemRunnable implements Runnable {
    final Audio178596 outer;

    Audio178596_NoItemRunnable(final Audio178596 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
