package com.mivorio.dev653890.app652487;

final class TrackInfoCallback implements CompletionListener {
	final Audio178595 outer;
	final AudioItem item;
	
	TrackInfoCallback(Audio178595 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onComplete(TrackInfo result) {
    	outer.removeDialog(3);
    	outer.endTrackLookup();
		outer.infoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping the values from an
		// earlier track.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoYear = result.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetInfoScroll();
        // Set before refreshControls runs, unlike ResetTrackInfoRunnable.
        outer.trackInfoReady = true;
       	outer.refreshControls();
        outer.showDialog(2);
	}
}
