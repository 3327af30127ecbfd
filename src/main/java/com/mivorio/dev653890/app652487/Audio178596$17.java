package com.mivorio.dev653890.app652487;

final class Audio178596$17 implements CompletionListener {
    final Audio178596 outer;
    final AudioItem item;

    Audio178596$17 (Audio178596 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onComplete(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio178596.access$5300(outer);
        outer.infoTitle = item.title;
        if( null != trackInfo ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio178596.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audio178596.access$5500(outer);
        outer.showDialog(2);

    }
}
