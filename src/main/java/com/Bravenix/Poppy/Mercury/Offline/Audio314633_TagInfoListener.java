package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Fills the track fields from the looked-up info and shows dialog 2. A null result leaves artist,
 * album and year empty.
 */
final class Audio314633_TagInfoListener implements TrackInfoListener {
    final Audio314633 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // The reset comes first so the assignments below are not wiped. showingTrackInfo is set
        // before the dialog is prepared and shown.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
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

    Audio314633_TagInfoListener(Audio314633 audio314633, AudioItem audioitem)
    {
        audio = audio314633;
        item = audioitem;
    }
}
