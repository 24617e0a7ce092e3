/*
 * Runnable that closes the progress dialog and then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev455392.app982378;

import android.widget.Toast;

final class Audio540832_ShowToastFailure implements Runnable {
	
	final Audio540832 audio;

	Audio540832_ShowToastFailure(
			Audio540832 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio540832.DIALOG_PROGRESS);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
