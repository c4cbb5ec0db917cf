package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Shows track info for an item using only its title and description. Here refreshTrackInfoState runs
 * before showingTrackInfo is set.
 */
final class NoTrackInfoRunnable implements Runnable {
  final Audio314637 audio;
  final AudioItem item;

  NoTrackInfoRunnable(final Audio314637 audio,
                      final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.refreshTrackInfoState();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
