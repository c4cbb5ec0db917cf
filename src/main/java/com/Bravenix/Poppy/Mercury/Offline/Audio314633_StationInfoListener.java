/*
 * Receives the outcome of a URL lookup for one Audio314633 screen and item. A result goes to
 * onTrackInfoReady; an error can only update lastBadHtml.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class Audio314633_StationInfoListener implements TrackInfoFromUrlTask.ProgressListener {
    final Audio314633 audio;
    final AudioItem item;

    @Override
    public final void onResult(AudioInfoResult result)
    {
        // The stored item tells the screen which track the result belongs to.
        audio.onTrackInfoReady(item, result);
    }

    /**
     * Keeps the response text in lastBadHtml only for codes -3 and -1. All other status codes are
     * ignored.
     */
    @Override
    public final void onError(String response, int code)
    {
        // Keep the response for codes -3 and -1
        switch (code) {
            case -3:
            case -1:
                // A later error with one of these codes overwrites the earlier text.
                audio.lastBadHtml = response;
                break;
            default:
                break;
        }
    }

    Audio314633_StationInfoListener(Audio314633 owner, AudioItem trackItem)
    {
        audio = owner;
        item = trackItem;
    }
}
