package com.dalridex.titanic.ringtones.offline;

interface TrackInfoCallback {

    /**
     * Called on the main thread; info is null when the file has no tags or can't be read.
     */
    void onTrackInfo(TrackInfo info);
}
