/*
 * Forwards a URL lookup's result for one item to Audio314636.showTrackInfo; errors only record the
 * response text.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Passes the track info result to the owner; a raw response is kept only for ids -3 and -1, and
 * other ids are dropped.
 */
final class Audio314636_StationInfoListener implements TrackInfoFromUrlTask.ProgressListener {
    final Audio314636 owner;
    final AudioItem item;

    Audio314636_StationInfoListener(Audio314636 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(AudioInfoResult info) {
        // The stored item tells the screen which track the result is for.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public void onError(String response, int id) {
        switch(id) {
            case -3:
            case -1: {
                // Each such error replaces the text kept from the one before.
                this.owner.lastBadHtml = response;
                break;
            }
        }
    }
}
