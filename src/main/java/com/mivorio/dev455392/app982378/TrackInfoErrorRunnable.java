/*
 * When run, removes dialog 3 and shows a long toast with the unable_to_get_track_info string on
 * the owning Audio540787.
 */
package com.mivorio.dev455392.app982378;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio540787 owner;

    TrackInfoErrorRunnable(Audio540787 audioActivity) {
       this.owner = audioActivity;
    }
    
    @Override
    public final void run() {
       this.owner.removeDialog(3);
       Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
 }
