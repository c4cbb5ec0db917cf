/*
 * Fills Audio314638's track-info fields for one item when a lookup answers, then removes dialog id
 * 3, clears the earlier values, refreshes the views and opens dialog id 2.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio314638 activity;
	final AudioItem item;

   TrackInfoCallback(Audio314638 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackInfoTitle = this.item.title;
      // A null trackInfo sets artist, album and year to empty strings instead of null, so the
      // views always get text.
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.updateTrackInfoViews();
      this.activity.showingTrackInfo = true;
      // Here the state is refreshed after the fields are set and the views updated, the reverse of
      // the order used in ShowTrackInfoRunnable.
      this.activity.refreshTrackInfoState();
      this.activity.showDialog(2);
   }
}
