/*
 * Passes a track-info task's result to the activity through postTrackInfo, and on error codes -1
 * or -3 stores the returned html in lastErrorHtml.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class TrackInfoProgressListener implements TrackInfoFromUrlTask.ProgressListener {
  final Audio314637 audio;
  final AudioItem item;

  TrackInfoProgressListener(final Audio314637 audio,
                            final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final AudioInfoResult result) {
    audio.postTrackInfo(item, result);
  }

  @Override
  public final void onError(final String html, final int info) {
    // only these error codes keep the message
    switch (info) {
      case -3:
      case -1:
        audio.lastErrorHtml = html;
        break;
      // Any other code leaves lastErrorHtml unchanged.
      default:
        break;
    }
  }
}
