/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev455392.app982378;

import android.widget.Toast;

final class Audio540726_ShowToastFailure implements Runnable {
    final Audio540726 owner;

    Audio540726_ShowToastFailure(final Audio540726 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
