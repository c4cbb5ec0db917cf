/*
 * When run, fills the owner's track-info fields from the item's title and description alone,
 * blanking the other fields, then removes dialog 3 and shows dialog 2.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Runnable that displays basic track info for an item.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio314639 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audio314639 owner,
        final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // State is refreshed before the fields are set and before showingTrackInfo becomes true.
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
