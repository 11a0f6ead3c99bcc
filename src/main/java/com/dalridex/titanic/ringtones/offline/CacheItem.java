/*
 * CacheItem is the serializable record of one cached URI: its file path, download status,
 * downloaded flag and progress count.
 */
package com.dalridex.titanic.ringtones.offline;

import java.io.Serializable;

/**
 * The cache's record of one URI.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed UID keeps earlier saved caches readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization stores enum constants by name, so renaming one makes saved caches
	 * unreadable.
	 */
	public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	Status status = Status.NONE;
	boolean downloaded;
	int progress;

	/**
	 * Each call returns a new instance, so callers never share one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
