package com.dalridex.titanic.ringtones.offline;

import java.util.List;

/**
 * What a track's path resolves to: the entries its playlist lists, or the path itself.
 */
final class PlaylistResult {

    final List<String> entries;

    PlaylistResult(List<String> entries) {
        this.entries = entries;
    }
}
