package com.dalridex.titanic.ringtones.offline;

/**
 * One track of a playlist: an asset name or a URL in path, and the track type from the resources.
 */
final class AudioItem {

    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
