/*
 * Each instance carries the owner and the item the fetch was for. TrackInfoFromUrlTask calls
 * onError on its worker thread, and onResult then shows the info for that item on the main thread.
 */
package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Listener that shows track info for an item, or keeps the text reported
 * with certain errors.
 */
final class StreamInfoResultListener implements TrackInfoFromUrlTask.ProgressListener {
    final Audio314639 owner;
    final AudioItem item;

    StreamInfoResultListener(final Audio314639 owner,
        final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(AudioInfoResult result) {
        owner.showTrackInfo(item, result);
    }
    @Override
    public final void onError(String data, int errCode) {
        // Only codes -3 and -1 keep the returned text in owner.lastBadHtml. All other codes are
        // ignored.
        switch(errCode) {
            case -3:
            case -1: {
                // A -1 failure passes null, so lastBadHtml is cleared; -3 passes the body that did
                // not parse.
                owner.lastBadHtml = data;
                break;
            }
            default:
                break;
        }
    }
}
