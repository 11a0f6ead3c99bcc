/*
 * Runnable that closes dialog 3 on the owner, which also serves as the toast's Context, and shows
 * a long toast saying track info could not be obtained.
 */
package com.dalridex.titanic.ringtones.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio321506 owner;

    TrackInfoErrorRunnable(Audio321506 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
