/*
 * Shows the info dialog using only the item's own title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.mivorio.dev653890.app652487;

final class ShowItemInfoRunnable implements Runnable {
	final Audio178598 outer;
	final AudioItem item;
	ShowItemInfoRunnable(Audio178598 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: progress dialog, 2: info dialog
		outer.removeDialog(3);
		outer.endTrackLookup();
		outer.refreshControls();
		outer.trackName = item.title;
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.shoutcast = "";
		outer.description = item.description;
		// Fields are filled before formatting and showDialog, so the dialog reads this item's
		// values.
		outer.getTrackInfoFormats();
		outer.infoLoaded = true;
		outer.showDialog(2);
	}
}
