/*
 * Closes dialog 3 of the outer screen and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev653890.app652487;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio178595 outer;
	
	UnableToGetInfoRunnable(Audio178595 outer) {
		this.outer = outer;
	}
	
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
