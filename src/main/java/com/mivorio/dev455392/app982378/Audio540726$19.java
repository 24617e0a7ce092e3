package com.mivorio.dev455392.app982378;

import android.widget.Toast;

final class Audio540726$19 implements Runnable {
    final Audio540726 owner;

    Audio540726$19(final Audio540726 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
