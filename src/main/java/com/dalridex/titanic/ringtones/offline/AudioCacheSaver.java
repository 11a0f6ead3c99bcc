/*
 * AudioCacheSaver is a background service that stores a cache in the app's files. Each intent is
 * handled in turn on the IntentService worker thread. It writes the cache's item map with Java
 * serialization, the form that AudioCacheLoader casts back to a HashMap.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is sent to the app's files under FILENAME, then broadcasts SAVED or
 * ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
		final AudioCacheMap cache = intent.getParcelableExtra("com.dalridex.titanic.ringtones.offline.extra.AUDIO_CACHE");

		final Intent done = new Intent("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
		// MODE_PRIVATE replaces any file already under this name.
		try (ObjectOutputStream out = new ObjectOutputStream(this.openFileOutput(fileName, MODE_PRIVATE))) {
			// The map is written, not the AudioCacheMap, which keeps the file in the form the
			// loader reads.
			out.writeObject(cache.items);
		} catch (final IOException e) {
			// Only the action changes; both outcomes carry the same FILENAME extra.
			done.setAction("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fileName);
		this.sendBroadcast(done);
	}
}
