/*
 * Removes the owner's TRACK_SPINNER_DIALOG_ID dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev455392.app982378;

import android.widget.Toast;

final class Audio540767_ShowToastFailure implements Runnable {
    final Audio540767 owner;

    Audio540767_ShowToastFailure(final Audio540767 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.removeDialog(Audio540767.TRACK_SPINNER_DIALOG_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
