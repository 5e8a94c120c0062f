/*
 * Runnable that reports a failed track-info lookup with a long toast, using the owner as the
 * context.
 */
package com.evletix.duetomadella.populer;

import android.widget.Toast;

final class Audio611516TrackInfoErrorTask implements Runnable {
    final Audio611516 owner;

    Audio611516TrackInfoErrorTask(Audio611516 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
