/*
 * Runs on the main thread when a tag task finishes: it replaces dialog 3 with dialog 2 and fills
 * the owner's track-info fields from the tags and from item.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class TagInfoDialogCallback implements TrackInfoListener {
    final Audio314642 audio;
    final AudioItem item;
    
    TagInfoDialogCallback(Audio314642 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // The title always comes from item, never from the file's tags.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoState();
        audio.showDialog(2);
    }
}
