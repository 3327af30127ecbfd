/*
 * Ends the track lookup, closes dialog 3, clears artist, album, year and shoutcast fields, then
 * shows dialog 2 with just the item's title and description.
 */
package com.mivorio.dev653890.app652487;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio178595 outer;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Audio178595 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void run() {
    	outer.removeDialog(3);
    	outer.endTrackLookup();
    	outer.refreshControls();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetInfoScroll();
        outer.trackInfoReady = true;
        outer.showDialog(2);
	}
}
