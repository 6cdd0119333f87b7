package com.teldeto.bossjassmanak;

final class TrackLoadListener implements MetadataTask2.PlaylistLoadListener {

    final Audio370199 activity;
    final AudioItem audioItem;

    TrackLoadListener(final Audio370199 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo playlistData) {
        activity.showTrackInfo(audioItem, playlistData);
    }

    @Override
    public final void onError(String filename, int errorType) {
        // Only these two error codes record the filename in lastBadHtml. All other codes are
        // ignored.
        if (errorType == -3 
                || errorType == -1) {
            activity.lastBadHtml = filename;
        }
    }
}
