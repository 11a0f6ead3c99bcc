/*
 * AudioCacheMap keeps the cache's state in memory, keyed by URI string. Reads never add entries:
 * an unknown URI gives NONE, "", false or a fresh empty item. Writes go through item(), which
 * creates the entry first. File paths come from the URI alone, under the app cache's "audio"
 * folder. The temporary name adds the same suffix that FileDownloader uses. Parcelling writes the
 * whole HashMap as a Serializable, the form that AudioCacheLoader and AudioCacheSaver also use.
 */
package com.dalridex.titanic.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The AudioCache kept in memory, one CacheItem per URI. Setters create a missing item, and status
 * changes go to the listener, which is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
	/**
	 * This one instance is shared, and setters add items to its map, so a write through it is seen
	 * by every holder of EMPTY.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Appended to a cached file's path while its download is unfinished.
	 */
	static final String TEMP_SUFFIX = ".part";

	/**
	 * Package-private so AudioCacheSaver can serialize the map directly.
	 */
	final HashMap<String, CacheItem> items;
	private StatusListener listener;

	public AudioCacheMap() {
		this(new HashMap<String, CacheItem>());
	}

	/**
	 * The map is stored, not copied, so the caller's map and this cache see the same changes.
	 */
	AudioCacheMap(final HashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Get-or-create: a missing URI is added as a new CacheItem.
	 */
	private CacheItem item(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public boolean hasItem(final String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isDownloaded(final String uri) {
		return hasItem(uri) && items.get(uri).downloaded;
	}

	@Override
	public CacheItem.Status getStatus(final String uri) {
		return hasItem(uri) ? items.get(uri).status : CacheItem.Status.NONE;
	}

	@Override
	public String getCacheDirectory() {
		// AndromoApplication.getInstance() returns null until Application.onCreate has run, so a
		// call before that throws a NullPointerException.
		return new File(AndromoApplication.getInstance().getCacheDir(), "audio").getPath();
	}

	@Override
	public String getFilePath(final String uri) {
		return hasItem(uri) ? items.get(uri).path : "";
	}

	@Override
	public String getTempPath(final String uri) {
		return createPath(uri) + TEMP_SUFFIX;
	}

	@Override
	public CacheItem getItem(final String uri) {
		// The empty item is not stored, so changes made to it are lost.
		return hasItem(uri) ? items.get(uri) : CacheItem.empty();
	}

	/**
	 * The same URI always gives the same file name.
	 */
	@Override
	public String createPath(final String uri) {
		// The name is a name-based, MD5-derived UUID of the URI's UTF-8 bytes: 36 characters with
		// none taken from the URI. The path is neither stored nor checked on disk.
		return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	@Override
	public void setProgress(final String uri, final int downloaded) {
		item(uri).progress = downloaded;
	}

	@Override
	public void setProgressStatus(final String uri, final int downloaded, final CacheItem.Status status) {
		// Progress is set first, so a listener called from setStatus already sees the new count.
		setProgress(uri, downloaded);
		setStatus(uri, status);
	}

	@Override
	public void setStatus(final String uri, final CacheItem.Status status) {
		final CacheItem item = item(uri);
		// An unchanged status returns here, so the listener hears each change once.
		if (item.status == status) return;
		item.status = status;
		if (listener != null) listener.onStatusChanged(uri, status);
	}

	@Override
	public void setFilePath(final String uri, final String path) {
		item(uri).path = path;
	}

	@Override
	public void setDownloaded(final String uri, final boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	@Override
	public void setListener(final StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Only the map is written; createFromParcel reads it back with the same key and value
		// types.
		dest.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(final Parcel source) {
			return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(final int size) {
			return new AudioCacheMap[size];
		}
	};
}
