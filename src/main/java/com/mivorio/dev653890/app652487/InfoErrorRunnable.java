/*
 * Closes dialog 3 on Audio178598 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev653890.app652487;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
	final Audio178598 outer;
	InfoErrorRunnable(Audio178598 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// 3: progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
