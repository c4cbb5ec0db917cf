package com.Bravenix.Poppy.Mercury.Offline;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * left empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio314638 activity;
   final AudioItem item;

   ShowTrackInfoRunnable(Audio314638 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // Here the dialog is prepared before the fields are filled. updateTrackInfoViews below
      // brings the views up to date.
      this.activity.refreshTrackInfoState();
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
