package com.teldeto.bossjassmanak;

final class ShowTrackInfoTask implements Runnable {

    final Audio370199 activity;
    final AudioItem audioItem;

    ShowTrackInfoTask(final Audio370199 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description and blanks the other fields. Unlike
        // TrackInfoHandler, the dialog is prepared before the fields are filled.
        activity.removeDialog(3);
        activity.cancelImageLoader();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.fetchTrackInfoIcon();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
