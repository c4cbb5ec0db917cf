/*
 * Passes the outcome of a track-info lookup to Audio314638: a result is shown for the stored item,
 * error statuses -1 and -3 keep the returned text in lastBadHtml, and any other status is ignored.
 */
package com.Bravenix.Poppy.Mercury.Offline;

final class MetadataProgressListener implements TrackInfoFromUrlTask.ProgressListener {
	final Audio314638 activity;
	final AudioItem item;

   MetadataProgressListener(Audio314638 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(AudioInfoResult info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String result, int status) {
      switch (status) {
         case -1:
         case -3:
         	this.activity.lastBadHtml = result;
            break;
      }
   }
}
