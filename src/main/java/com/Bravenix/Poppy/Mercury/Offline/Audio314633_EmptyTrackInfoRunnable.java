/*
 * Runnable bound to one Audio314633 screen and one AudioItem that replaces dialog 3 with the track
 * info dialog, using only the item's own text.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Shows dialog 2 with only title and description. Here refreshTrackInfoState runs before the fields
 * are filled.
 */
final class Audio314633_EmptyTrackInfoRunnable
    implements Runnable
{
    final Audio314633 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 is closed first; the fields are then reset, filled and pushed to the views
        // before showDialog(2).
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoState();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become "", never null.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio314633_EmptyTrackInfoRunnable(Audio314633 owner, AudioItem trackItem)
    {
        audio = owner;
        item = trackItem;
    }
}
