package com.Bravenix.Poppy.Mercury.Offline;

final class ShowEmptyTrackInfoRunnable implements Runnable {
    final Audio314642 audio;
    final AudioItem item;
    
    ShowEmptyTrackInfoRunnable(Audio314642 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // These are the same steps as TagInfoDialogCallback with null info. All fields are set before
        // showDialog(2) is called.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = ""; // Use empty strings
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
