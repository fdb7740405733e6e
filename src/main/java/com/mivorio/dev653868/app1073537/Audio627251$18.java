package com.mivorio.dev653868.app1073537;

final class Audio627251$18 implements Runnable {
    final Audio627251 owner;
    final AudioItem item;

    Audio627251$18(final Audio627251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with only the item's own title and description; artist, album, year and
        // shoutcast are cleared.
        this.owner.removeDialog(3);
        Audio627251.access$5300(this.owner);
        Audio627251.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio627251.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
