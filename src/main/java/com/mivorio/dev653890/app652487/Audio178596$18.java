package com.mivorio.dev653890.app652487;

final class Audio178596$18 implements Runnable {
    final Audio178596 outer;
    final AudioItem item;

    Audio178596$18(final Audio178596 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio178596.access$5300(outer);
        Audio178596.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio178596.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
