/*
 * Runnable that closes Audio178600's DIALOG_GETTING_TRACK_INFO and shows a long toast when no
 * track info could be obtained; nothing else changes.
 */
package com.mivorio.dev653890.app652487;

import android.widget.Toast;

final class Audio178600_NoItemRunnable implements Runnable {
    final Audio178600    owner;

    Audio178600_NoItemRunnable(final Audio178600 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio178600.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
