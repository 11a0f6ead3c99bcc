/*
 * Runnable that closes dialog 3 on the owner, clears and redraws its track state, then fills the
 * track fields from one AudioItem, keeping only its title and path and blanking artist, album,
 * genre and comment, before marking the info ready and showing dialog 2.
 */
package com.dalridex.titanic.ringtones.offline;

final class ApplyTrackRunnable implements Runnable {

    final Audio321506 owner;
    final AudioItem item;

    ApplyTrackRunnable(Audio321506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.resetTrackState();
        owner.updateTrackView();

        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.refreshTrackFields();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
