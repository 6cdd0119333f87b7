package com.teldeto.bossjassmanak;

final class TrackInfoHandler implements TrackInfoListener {

    final Audio370199 activity;
    final AudioItem audioItem;
    
    TrackInfoHandler(final Audio370199 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelImageLoader();
        activity.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The title and description always come from the item, and the shoutcast field is always
        // blank.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.fetchTrackInfoIcon();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}
