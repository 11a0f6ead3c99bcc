/*
 * Receives track info for one AudioItem, closes dialog 3 and fills the owner's track fields. Title
 * and path come from the item, artist, album and genre come from the info, or are empty when the
 * info is null, and the comment is always empty; it then marks the info ready, updates the view
 * and shows dialog 2.
 */
package com.dalridex.titanic.ringtones.offline;

final class TrackInfoListener implements TrackInfoCallback {

    final Audio321506 owner;
    final AudioItem item;

    TrackInfoListener(Audio321506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);

        owner.resetTrackState();

        owner.trackTitle = item.title;
        if (info != null){
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackPath = item.path;
        owner.refreshTrackFields();
        owner.trackInfoReady = true;
        owner.updateTrackView();
        owner.showDialog(2);
    }
}
