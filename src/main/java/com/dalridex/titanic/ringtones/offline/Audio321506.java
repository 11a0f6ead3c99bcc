/*
 * The launcher activity registers a receiver for the playlist manager's three broadcasts, then
 * starts the manager service with LOAD for the saved playlist file. When the playlist is ready,
 * its tracks fill the list. Tapping a track clears the last report, shows dialog 3 and runs
 * PlaylistTask on the track's path. The result comes back through PlaylistResultListener to
 * handlePlaylistResult. The track fields are state shared by these steps: resetTrackState clears
 * them, refreshTrackFields formats them into trackDetails, and updateTrackView puts that text into
 * dialog 2 only while trackInfoReady is true.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The launcher: lists the playlist's tracks, and shows a chosen track's details in dialog 2 after
 * dialog 3 (please wait). The playlist comes from Audio321506_PlaylistManager: LOAD of the saved
 * file, or on PLAYLIST_NOT_LOADED an EXPAND of the track arrays that is then saved.
 */
public class Audio321506 extends Activity {

    /**
     * The same name goes with LOAD and with the save after EXPAND, so a later launch loads the
     * file that an earlier expand wrote.
     */
    static final String PLAYLIST_FILENAME = "Audio321506.playlist";

    /**
     * Set by PlaylistResultListener.onReport for codes -3 and -1. It is cleared at the start of
     * each showTrackInfo, so a message from an earlier track is not kept.
     */
    String reportMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * While false, updateTrackView shows an empty message even when the fields hold values.
     */
    boolean trackInfoReady;

    private String trackDetails = "";
    private AlertDialog trackDialog;
    private DetachingRecyclerView trackList;
    private BroadcastReceiver playlistReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio321506);
        trackList = (DetachingRecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new LinearLayoutManager(this));

        // The receiver is registered before LOAD is started below, so the manager's reply cannot
        // arrive before anything listens for it.
        IntentFilter filter = new IntentFilter("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        // From TIRAMISU on, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED stops
        // other apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playlistReceiver, filter);
        }

        Intent load = new Intent("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.LOAD", null, this, Audio321506_PlaylistManager.class);
        load.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        // This undoes the registration made in onCreate; a receiver left registered would keep the
        // destroyed activity reachable.
        unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * The adapter holds this list itself and reads it on every bind and count, so a change to the
     * list shows only after the adapter is notified.
     */
    void showTracks(final List<AudioItem> tracks) {
        trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The inflated row's root is cast to TextView when it is bound, so the row
                // layout's root must be a TextView.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.audio321506_track, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // The click listener is set again on each bind because recycled rows show
                // different positions; each listener captures the item bound at that moment.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        });
    }

    void showTrackInfo(AudioItem item) {
        reportMessage = null;
        showDialog(3);
        // The task resolves item.path off the main thread; its listener carries the item so the
        // result can be matched to the track.
        new PlaylistTask(this, new PlaylistResultListener(this, item)).execute(item.path);
    }

    /**
     * A null result means the path could not be resolved. An entry with a scheme is a stream, which
     * has no tags to read; any other entry is an asset, read through FileAssetProvider.
     */
    void handlePlaylistResult(AudioItem item, PlaylistResult result) {
        if (result == null) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else if (result.entries.get(0).contains("://")) {
            runOnUiThread(new ApplyTrackRunnable(this, item));
        } else {
            Uri asset = Uri.parse("content://" + getPackageName() + ".FileAssetProvider/" + result.entries.get(0));
            TrackInfo.read(this, asset, new TrackInfoListener(this, item));
        }
    }

    void resetTrackState() {
        trackInfoReady = false;
        // The chained assignment sets all six fields to "" before they are formatted.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackPath = "";
        refreshTrackFields();
    }

    /**
     * Missing tags are shown as empty fields.
     */
    void refreshTrackFields() {
        // Nulls are replaced in this copy only, so the fields themselves keep their values. The
        // array order is the order of the format arguments.
        String[] fields = { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath };
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i] == null ? "" : fields[i];
        }
        // The cast passes the six strings as separate format arguments rather than as one array
        // argument.
        trackDetails = getString(R.string.track_details, (Object[]) fields);
    }

    void updateTrackView() {
        // The field stays null until onCreateDialog first builds dialog 2.
        if (trackDialog != null) {
            trackDialog.setMessage(trackInfoReady ? trackDetails : "");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is created once; later showDialog calls reuse that dialog and pass through
        // onPrepareDialog.
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The dialog is kept so updateTrackView can change its message after creation.
            return trackDialog;
        }
        if (id == 3) {
            ProgressDialog wait = new ProgressDialog(this);
            wait.setIndeterminate(true);
            wait.setMessage(getString(R.string.please_wait));
            return wait;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is created only once, so its message is refreshed each time it is shown.
        if (id == 2) {
            updateTrackView();
        }
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED leads to an expand. LOADED and EXPANDED both show the playlist the
            // manager holds.
            if ("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Audio321506_PlaylistManager.setPlaylist(new Playlist("Audio321506", getString(R.string.app_name)));
                Intent expand = new Intent("com.dalridex.titanic.ringtones.offline.Audio321506.PlaylistManager.action.EXPAND", null, Audio321506.this, Audio321506_PlaylistManager.class);
                // The four arrays are parallel: index i of each describes one track, in the order
                // Expander.addTracks reads them.
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.audio321506_files);
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.audio321506_titles);
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio321506_descriptions);
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio321506_track_types);
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                // Saving after the expand gives the next LOAD a file to read.
                expand.putExtra("com.dalridex.titanic.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showTracks(Audio321506_PlaylistManager.getPlaylist().tracks);
            }
        }
    }
}
