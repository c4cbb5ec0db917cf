/*
 * Runnable for one Audio314634 screen and item that shows dialog 2 filled only from the item's
 * title and description.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class Audio314634_EmptyTrackInfoRunnable implements Runnable {
    /**
     * The screen whose fields are written, and the track whose text fills them.
     */
    final Audio314634 owner;
    final AudioItem item;

    Audio314634_EmptyTrackInfoRunnable(Audio314634 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Fills the track info with the item's title and description and blank fields, then shows
        // dialog 2.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Runs before showingTrackInfo is set, so the refresh sees the flag's earlier value.
        this.owner.refreshTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        // The remaining fields become "" so the views show blanks, never null.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Views take the field values before the dialog is shown.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
