/*
 * Forwards a PlaylistTask's result for one AudioItem to the owner's handlePlaylistResult, and
 * keeps a report's message in reportMessage only for codes -1 and -3, dropping all other reports.
 */
package com.dalridex.titanic.ringtones.offline;

final class PlaylistResultListener implements PlaylistTask.PlaylistListener {

    final Audio321506 owner;
    final AudioItem item;

    PlaylistResultListener(Audio321506 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.handlePlaylistResult(item, result);
    }

    @Override
    public final void onReport(String message, int code) {
        if (code == -3 || code == -1) {
            owner.reportMessage = message;
        }
    }
}
