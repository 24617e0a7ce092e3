package com.mivorio.dev455392.app982378;

import android.widget.Toast;

/**
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using the owner as the context.
 */
final class TrackInfoFailedTask implements Runnable {
    final Audio540840 owner;

    TrackInfoFailedTask(Audio540840 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
