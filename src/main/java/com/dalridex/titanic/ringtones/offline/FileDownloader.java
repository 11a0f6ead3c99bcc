/*
 * FileDownloader handles download intents one at a time on the IntentService worker thread. CANCEL
 * intents are caught in onStartCommand on the main thread and set cancelledUri, which the copy
 * loop checks between buffers. Data goes to TO_PATH plus ".part", the suffix
 * AudioCacheMap.getTempPath also adds, and the file takes the target name only when complete, so
 * the target never holds part of a download. Each result goes out through broadcast(), which
 * repeats the request's FROM_URI, TO_PATH and AUTOPLAY.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, writing to a temporary file first.
 * It broadcasts DOWNLOADING when it starts, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI, TO_PATH and AUTOPLAY.
 */
public class FileDownloader extends IntentService {
	/**
	 * Set on the main thread by a CANCEL intent while onHandleIntent downloads on the worker thread.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL must be acted on here: queued for onHandleIntent it would only run after the
		// download it is meant to stop.
		if (intent != null && "com.dalridex.titanic.ringtones.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Only one URI is held, so a later CANCEL replaces an earlier one.
			this.cancelledUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// CANCEL intents also reach here through super.onStartCommand; they already took effect
		// there. A null intent can arrive when the system restarts the service.
		if (intent == null || "com.dalridex.titanic.ringtones.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

		final String fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH");
		final File target = new File(toPath);
		final File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);

		// The flag is reset for each download, so only a CANCEL received after this point stops
		// it.
		this.cancelledUri = null;
		this.broadcast("DOWNLOADING", intent, null);

		// Without OVERWRITE, an existing target counts as done: DOWNLOADED follows DOWNLOADING
		// without a connection.
		if (!intent.getBooleanExtra("com.dalridex.titanic.ringtones.offline.extra.OVERWRITE", false) && target.exists()) {
			this.broadcast("DOWNLOADED", intent, null);
			return;
		}

		HttpURLConnection connection = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();
			// Any code outside 200 to 299 ends in ERROR; a 404, for example, gives the message
			// "HTTP 404 " followed by the server's reason text.
			if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalridex.titanic.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped and the type is lowercased: "Audio/MPEG; charset=x" is
			// compared as "audio/mpeg", so list entries must be lowercase with no parameters.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
			}

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				final byte[] buffer = new byte[8192];
				// The flag is checked after each read; the buffer read when the cancel is seen is
				// not written, and the loop then stops.
				for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
					cancelled = fromUri.equals(this.cancelledUri);
					if (!cancelled) out.write(buffer, 0, read);
				}
			}

			if (cancelled) {
				temp.delete();
				this.broadcast("CANCELLED", intent, null);
			}
			else if (temp.renameTo(target)) {
				this.broadcast("DOWNLOADED", intent, null);
			}
			else {
				throw new IOException("Unable to write " + toPath);
			}
		} catch (final IOException e) {
			// This also runs when the temporary file was never created; delete then just returns
			// false.
			temp.delete();
			this.broadcast("ERROR", intent, e.getMessage());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private void broadcast(final String result, final Intent request, final String errorMessage) {
		// The result word becomes the action suffix: "ERROR" gives
		// ...FileDownloader.broadcast.ERROR.
		final Intent reply = new Intent("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", request.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI"));
		reply.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", request.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH"));
		reply.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", request.getBooleanExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", false));
		if (errorMessage != null) reply.putExtra("com.dalridex.titanic.ringtones.offline.extra.ERROR_MESSAGE", errorMessage);
		this.sendBroadcast(reply);
	}
}
