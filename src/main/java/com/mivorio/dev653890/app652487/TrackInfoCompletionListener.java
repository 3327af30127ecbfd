package com.mivorio.dev653890.app652487;

final class TrackInfoCompletionListener implements CompletionListener {
	final Audio178598 outer;
	final AudioItem item;
	TrackInfoCompletionListener(Audio178598 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(TrackInfo infoLoaded) {
		// 3: progress dialog, 2: info dialog
		outer.removeDialog(3);
		outer.endTrackLookup();		
		outer.trackName = item.title;
		if (infoLoaded != null) {
			outer.artist = infoLoaded.artist;
			outer.album = infoLoaded.album;
			outer.year = infoLoaded.year;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.year = "";
		}
		outer.extra = "";
		outer.description = item.description;
		outer.getTrackInfoFormats();
		outer.infoLoaded = true;
		outer.refreshControls();
		outer.showDialog(2);
	}
}
