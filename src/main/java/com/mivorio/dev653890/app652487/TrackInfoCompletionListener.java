/*
 * Fills the track info fields from a lookup result and the item, then marks the info loaded and
 * shows dialog 2.
 */
package com.mivorio.dev653890.app652487;

final class TrackInfoCompletionListener implements CompletionListener {
	final Audio178598 outer;
	final AudioItem item;
	TrackInfoCompletionListener(Audio178598 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo trackInfo) {
		// 3: progress dialog, 2: info dialog
		outer.removeDialog(3);
		outer.endTrackLookup();		
		outer.trackName = item.title;
		// A null result leaves artist, album and year as empty strings, so the dialog still opens
		// with the item's title and description.
		if (trackInfo != null) {
			outer.artist = trackInfo.artist;
			outer.album = trackInfo.album;
			outer.year = trackInfo.year;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.year = "";
		}
		// Shoutcast is always blank on this path, whatever the lookup returned.
		outer.shoutcast = "";
		outer.description = item.description;
		outer.getTrackInfoFormats();
		outer.infoLoaded = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
