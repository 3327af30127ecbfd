/*
 * Runnable run on Audio178591 when no track info can be obtained for the selected item; it needs
 * only the owning screen.
 */
package com.mivorio.dev653890.app652487;

import android.widget.Toast;

final class Audio178591_NoItemRunnable implements Runnable {

  final Audio178591 owner;

  Audio178591_NoItemRunnable(Audio178591 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Closes the progress dialog and reports the failure by toast; no info dialog is shown.
    this.owner.removeDialog(Audio178591.GETTING_TRACK_DIALOG);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
