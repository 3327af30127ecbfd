package com.mivorio.dev653890.app652487;

import android.widget.Toast;

final class Audio178600_NoItemRunnable implements Runnable {
    final Audio178600    owner;

    Audio178600_NoItemRunnable(final Audio178600 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
