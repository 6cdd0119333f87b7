package com.teldeto.bossjassmanak;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio370199 activity;

    TrackInfoErrorTask(final Audio370199 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports failure with a long toast. No track fields change.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
