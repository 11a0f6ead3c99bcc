/*
 * Reads the artist, album and genre tags of an audio URI with MediaMetadataRetriever inside an
 * AsyncTask, then passes a TrackInfo, or null, to a TrackInfoCallback from onPostExecute on the
 * main thread.
 */
package com.dalridex.titanic.ringtones.offline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags off the main thread and hands them to the callback on the main thread.
     */
    static void read(final Context context, final Uri uri, final TrackInfoCallback callback) {
        new AsyncTask<Void, Void, TrackInfo>() {
            @Override
            protected TrackInfo doInBackground(Void... none) {
                // Try-with-resources releases the retriever whether or not reading succeeds.
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(context, uri);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // A file with none of the three tags gives null rather than an all-null
                    // TrackInfo, so callers check one null for both cases.
                    return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
                } catch (IOException | RuntimeException e) {
                    // A URI that can't be opened or parsed ends here, giving the callback the same
                    // null as an untagged file.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                callback.onTrackInfo(info);
            }
        }.execute();
    }
}
