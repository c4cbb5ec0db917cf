/*
 * Tag lookup callback for one Audio314634 screen and item. It resets the screen's track fields and
 * fills them from the item and the tags, then updates the views and swaps dialog 3 for dialog 2.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class Audio314634_TagInfoListener implements TrackInfoListener {
    final Audio314634 owner;
    final AudioItem item;

    Audio314634_TagInfoListener(Audio314634 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        // The reset comes before every assignment, so the values set below are the ones shown.
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves artist, album and year as empty strings rather than null.
        if(info != null) {
            // Tag values are copied as they are; a null tag value stays null.
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // A tagged track never carries shoutcast text.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Set before refreshTrackInfoState so the refresh sees the flag already true. Title and
        // description always come from the item.
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoState();
        this.owner.showDialog(2);
    }
}
