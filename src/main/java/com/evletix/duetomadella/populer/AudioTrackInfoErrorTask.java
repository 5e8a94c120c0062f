package com.evletix.duetomadella.populer;

import android.widget.Toast;

final class AudioTrackInfoErrorTask implements Runnable {
    final Audio611407 owner;

    AudioTrackInfoErrorTask(Audio611407 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the toast; duration 1 equals Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
