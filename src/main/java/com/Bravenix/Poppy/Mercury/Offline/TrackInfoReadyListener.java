/*
 * Receives track info for one item, writes it into the owner's track-info fields, then updates the
 * owner's views and state and shows dialog 2 after removing dialog 3.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Listener that shows track info for an item once it is available.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio314639 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio314639 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if(data!=null) {
            owner.trackInfoArtist = data.artist;
            owner.trackInfoAlbum = data.album;
            owner.trackInfoYear = data.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
