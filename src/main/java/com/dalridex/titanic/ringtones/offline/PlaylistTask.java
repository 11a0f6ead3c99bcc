package com.dalridex.titanic.ringtones.offline;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a track's path in the background: an .m3u or .pls playlist gives the entries it lists,
 * any other path stands for itself. A path with a scheme is read as a URL, any other as an asset.
 * The listener hears of a failure as a report (-1: the playlist can't be read, -3: it lists
 * nothing) followed by a null result.
 */
final class PlaylistTask extends AsyncTask<String, Void, PlaylistResult> {

    interface PlaylistListener {
        void onResult(PlaylistResult result);

        void onReport(String message, int code);
    }

    private final Context context;
    private final PlaylistListener listener;
    private String reportMessage;
    private int reportCode;

    PlaylistTask(Context context, PlaylistListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(String... paths) {
        String path = paths[0];
        String lowerCasePath = path.toLowerCase(Locale.US);
        boolean pls = lowerCasePath.endsWith(".pls");
        if (!pls && !lowerCasePath.endsWith(".m3u")) {
            return new PlaylistResult(Collections.singletonList(path));
        }

        List<String> entries = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                path.contains("://") ? new URL(path).openStream() : context.getAssets().open(path), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (pls) {
                    // A .pls entry reads FileN=location.
                    if (line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0) {
                        entries.add(line.substring(line.indexOf('=') + 1).trim());
                    }
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(line);
                }
            }
        } catch (IOException e) {
            reportCode = -1;
            reportMessage = e.toString();
            return null;
        }
        if (entries.isEmpty()) {
            reportCode = -3;
            reportMessage = "No entries in " + path;
            return null;
        }
        return new PlaylistResult(entries);
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (reportCode != 0) {
            listener.onReport(reportMessage, reportCode);
        }
        listener.onResult(result);
    }
}
