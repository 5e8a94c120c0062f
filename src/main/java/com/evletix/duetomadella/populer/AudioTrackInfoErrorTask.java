/*
 * Runnable that reports a failed track-info lookup with a long toast, using the owner as the
 * context.
 */
package com.evletix.duetomadella.populer;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio611407 owner;

    AudioTrackInfoErrorTask(Audio611407 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
