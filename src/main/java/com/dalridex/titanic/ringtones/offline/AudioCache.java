package com.dalridex.titanic.ringtones.offline;

/**
 * What is known of each downloaded or downloading audio URI: its item, file path and status.
 */
public interface AudioCache {
	boolean hasItem(String uri);

	boolean isDownloaded(String uri);

	CacheItem.Status getStatus(String uri);

	String getCacheDirectory();

	String getFilePath(String uri);

	String getTempPath(String uri);

	CacheItem getItem(String uri);

	String createPath(String uri);

	void setProgress(String uri, int downloaded);

	void setProgressStatus(String uri, int downloaded, CacheItem.Status status);

	void setStatus(String uri, CacheItem.Status status);

	void setFilePath(String uri, String path);

	void setDownloaded(String uri, boolean downloaded);

	void setListener(StatusListener listener);

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
