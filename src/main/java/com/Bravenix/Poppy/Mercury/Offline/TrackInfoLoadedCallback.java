/*
 * Handles a finished track-info lookup for one item: it fills the activity's track-info fields
 * from the result and the item's title and description, refreshes the views, then swaps dialog 3
 * for dialog 2.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class TrackInfoLoadedCallback implements TrackInfoListener {
  final Audio314637 audio;
  final AudioItem item;

  TrackInfoLoadedCallback(final Audio314637 audio,
                          final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings, so the title and description
    // still show.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    // Set before refreshTrackInfoState, so the menu update sees it as true.
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoState();
    audio.showDialog(2);
  }
}
