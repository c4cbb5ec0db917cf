/*
 * TrackInfoFromUrlTask calls onError on its worker thread before onResult shows the station info
 * for item on the main thread.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class StationInfoResultListener implements TrackInfoFromUrlTask.ProgressListener {
    final Audio314642 audio;
    final AudioItem item;
    
    StationInfoResultListener(Audio314642 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioInfoResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the url in lastBadHtml. Other error codes are ignored.
        switch (status) {
            case -3:
            case -1:
                // With -1 the task passes null, so a failed fetch clears lastBadHtml; with -3 it
                // stores the body that did not parse.
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
