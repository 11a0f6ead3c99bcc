package com.dalridex.titanic.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the AudioCacheMap saved under FILENAME and broadcasts LOADED with it in AUDIO_CACHE, or
 * ERROR, each with that FILENAME. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");

		final Intent done = new Intent("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
		try (ObjectInputStream in = new ObjectInputStream(this.openFileInput(fileName))) {
			done.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUDIO_CACHE", new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
		} catch (final FileNotFoundException e) {
			done.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (final IOException | ClassNotFoundException | ClassCastException e) {
			done.setAction("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
		}
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fileName);
		this.sendBroadcast(done);
	}
}
