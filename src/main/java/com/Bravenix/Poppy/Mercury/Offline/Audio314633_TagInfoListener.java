/*
 * Tag lookup callback for one Audio314633 screen and item. It writes the screen's track fields in
 * place, updates the views, then shows the dialog.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Fills the track fields from the looked-up info and shows dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class Audio314633_TagInfoListener implements TrackInfoListener {
    final Audio314633 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        // The reset comes first so the assignments below are not wiped. showingTrackInfo is set
        // before the dialog is prepared and shown.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // Tag values are copied as they are, so a null tag value stays null here.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A tagged track never carries shoutcast text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is true, unlike the empty-info runnable, which refreshes
        // before filling the fields.
        audio.refreshTrackInfoState();
        audio.showDialog(2);
    }

    Audio314633_TagInfoListener(Audio314633 owner, AudioItem trackItem)
    {
        audio = owner;
        item = trackItem;
    }
}
