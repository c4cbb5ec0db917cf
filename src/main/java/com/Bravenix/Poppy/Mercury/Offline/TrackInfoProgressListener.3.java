package com.Bravenix.Poppy.Mercury.Offline;

final class TrackInfoProgressListener implements AudioInfoFetcher.ProgressListener {
    final Audio314642 audio;
    final AudioItem item;
    
    TrackInfoProgressListener(Audio314642 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(AudioInfoResult result) {
        audio.audio314642_onInfo(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only statuses -3 and -1 record the url in lastBadHtml. Other error codes are ignored.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
