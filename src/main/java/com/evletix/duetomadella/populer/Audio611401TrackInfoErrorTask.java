/*
 * Runnable that closes Audio611401's dialog 3 and shows the unable_to_get_track_info message,
 * leaving the track-info fields as they are.
 */
package com.evletix.duetomadella.populer;

import android.widget.Toast;

final class Audio611401TrackInfoErrorTask implements Runnable {

    final Audio611401 owner;

    Audio611401TrackInfoErrorTask(Audio611401 activity) {
        owner = activity;
    }

    /**
     * Dismisses dialog 3 and reports the failure with a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
