/*
 * Keeps an in-memory map of audio cache items keyed by URI and hands the slow work to other
 * components: downloads and cache loading and saving go to separate services, and file deletion
 * goes to a background FileDeleter. Inner receivers take the result broadcasts from those
 * services, update item status or replace the map, and rebroadcast the outcome for the UI. Status
 * changes inside the map go through a listener that sends a STATUS_CHANGE broadcast and then calls
 * an optional external StatusListener. The loaded, pending, saving and loading file names are
 * shared state: they drop duplicate requests, match replies to requests, and put off loading a new
 * cache until the current one has been saved.
 */
package com.dalridex.titanic.ringtones.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Optional external listener set through setListener; it is called after each STATUS_CHANGE
	 * broadcast and may be null.
	 */
	private StatusListener listener;

	/**
	 * The three receivers are created and registered in onCreate and unregistered in onDestroy;
	 * null means not registered.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Name of the file whose contents are in cache; empty means nothing has been loaded yet, which
	 * requestCache treats as a fresh start.
	 */
	private String loadedFileName = "";
	/**
	 * Cache file requested while a different one was loaded; it is loaded once the save of the
	 * current file reports back, and empty means none is waiting.
	 */
	private String pendingFileName = "";
	/**
	 * File of the save in flight; saveCache uses it to drop a repeat save of the same file, and
	 * the saver receiver ignores replies naming any other file.
	 */
	private String savingFileName;
	/**
	 * File of the load in flight; it plays the same matching role for loadCache and the loader
	 * receiver as savingFileName does for saves.
	 */
	private String loadingFileName;
	
	/**
	 * Starts as an empty map, is replaced by the map parcelled back from the loader, and is null
	 * after onDestroy; every delegating method below checks for null.
	 */
	private AudioCache cache = new AudioCacheMap();
	/**
	 * Set true when a save or load is started, and cleared when the matching reply arrives or the
	 * receiver is registered or unregistered.
	 */
	private boolean saving;
	private boolean loading;

	private final Handler handler = new Handler();
		
	/**
	 * Returns true if the file is already on disk, after an ALREADY_IN_CACHE broadcast, or if the
	 * download service was started. Returns false for a null cache, an empty URI, or no network.
	 * With overwrite false and a downloaded item whose file exists, no network is needed.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
		
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		//Do not re-attempt to download
		//if current state indicates already downloaded AND file exists
		String toPath;
		File file;
		// The downloaded flag alone is not enough: if the flag is set but the file is gone,
		// control falls through and the file is downloaded again.
		if (!overwrite && this.cache.isDownloaded(fromUri)) {
			toPath = this.cache.getFilePath(fromUri);
			file = new File(toPath);
			if (file.exists()) {
				//no need to download
				this.cache.setStatus(fromUri, CacheItem.Status.READY);

				//tell UI that file is available
				Intent ready = new Intent();
				ready.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
				ready.addCategory(Intent.CATEGORY_DEFAULT);
				ready.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
				ready.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", toPath);
				ready.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", autoplay);
				// The path comes from the cache entry, so the UI can use the existing file at
				// once; autoplay is passed through unchanged.
				this.sendBroadcast(ready);
				
				return true;
				
			}
		}//end if already downloaded check

		//new to cache
		//not downloaded OR not yet on file
		if (!NetworkState.isOnline()) return false;

		//begin download process		
		this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
		
		//make sure the cache directory exists!
		file = new File(this.cache.getCacheDirectory());
		// The result of mkdirs is ignored; it returns false when the directory already exists,
		// which is the usual case after the first download.
		file.mkdirs();
		
		// A new target path is created and stored before the service starts, so later lookups
		// through getFilePath see the destination.
		toPath = this.cache.createPath(fromUri);
		this.cache.setFilePath(fromUri, toPath);
		
		//download Service for background processing
		Intent download = new Intent(this, FileDownloader.class);
		download.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
		download.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", this.cache.getFilePath(fromUri));
		download.putExtra("com.dalridex.titanic.ringtones.offline.extra.ACCEPT_HEADER", "audio/*");
		download.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", autoplay);
		
		// The downloader is always sent OVERWRITE false; the overwrite argument only decides
		// whether the already-cached check above is skipped.
		download.putExtra("com.dalridex.titanic.ringtones.offline.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		download.putStringArrayListExtra("com.dalridex.titanic.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		
		// This returns at once; progress and the result come back as FileDownloader broadcasts
		// handled by FileDownloaderReceiver.
		this.startService(download);
		
		return true;
	}
	
	/**
	 * Only an item in DOWNLOADING state gets a CANCEL intent; QUEUED and every other state return
	 * silently. The outcome comes back as a CANCELLED broadcast that sets the item's status.
	 */
	public final void cancelDownload(String fromUri) {
		
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) return;
		
		//can't cancel what isn't being downloaded
		//just ignore it
		CacheItem.Status state = this.cache.getStatus(fromUri);
		if (state == CacheItem.Status.QUEUED) {
			//queued downloads are not cancelled
			return;
		}
		else if (state != CacheItem.Status.DOWNLOADING) {
			//not being downloaded, so can't cancel!
			return;
		}
		
		//cancel any active download
		Intent cancel = new Intent("com.dalridex.titanic.ringtones.offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
		cancel.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
		this.startService(cancel);
		
	}
	
	/**
	 * Returns false for a null cache, an empty URI, no network, or an item not marked downloaded.
	 * Otherwise it returns true, which means the delete was handled or started, not that it
	 * succeeded.
	 */
	public final boolean deleteDownload(String fromUri) {
		
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) return false;
		
		if (!NetworkState.isOnline()) return false;
		
		//currently on file system?
		//otherwise nothing to delete
		if (!this.cache.isDownloaded(fromUri)) return false;

		//delete cache-informed path on file system
		final String path = this.cache.getFilePath(fromUri);
		// With no stored path there is nothing to locate, so true is returned and the item's state
		// is left as it is.
		if (path == null || path.length() <= 0) {
			//no clue where file is
			return true;
		}
		
		//nothing to delete				
		File file = new File(path);
		// If the file is already gone, the state is corrected at once and no DELETED broadcast is
		// sent, so the UI only sees the status change.
		if (!file.exists()) {
			//does not exist, just correct state held for it
			this.cache.setDownloaded(fromUri, false);
			this.cache.setStatus(fromUri, CacheItem.Status.READY);
			return true;
		}
		
		//delete the file in the background
		FileDeleter remover = new FileDeleter(new FileDeleter.DeleteCallback() {
			
			@Override
			public void onResult(boolean success) {
				
				Intent result = new Intent();
				// On success the item is marked not downloaded and READY, and DELETED carries both
				// the URI and the old path. On failure an ERROR broadcast carries a formatted
				// message and the URI under FILE.
				if (success) {
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
					
					//tell UI of deletion
					result.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.DELETED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
					result.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", path);
					
				}
				else {
					//Error response:
					String err = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
					result.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.ERROR");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra("com.dalridex.titanic.ringtones.offline.extra.ERROR_MESSAGE", err);
					result.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILE", fromUri);
					
				}
				
				AudioCacheService.this.sendBroadcast(result);
				
			}
		});
		// The path passed here is the single argument the deleter works on.
		remover.execute(path);

		return true;
		
	}

	/**
	 * Each AudioCache method from here to setDownloaded forwards to cache when it is non-null, for
	 * example after onCreate. After onDestroy it falls back to false, NONE, "", CacheItem.empty()
	 * or does nothing.
	 */
	@Override
	public final boolean hasItem(String uri) {
		if (this.cache != null) return this.cache.hasItem(uri);
		return false;
	}

	@Override
	public final boolean isDownloaded(String uri) {
		if (this.cache != null) return this.cache.isDownloaded(uri);
		return false;
	}

	@Override
	public final CacheItem.Status getStatus(String uri) {
		if (this.cache != null) return this.cache.getStatus(uri);
		return CacheItem.Status.NONE;
	}

	@Override
	public final String getCacheDirectory() {
		if (this.cache != null) return this.cache.getCacheDirectory();
		return "";
	}

	@Override
	public final String getFilePath(String uri) {
		if (this.cache != null) return this.cache.getFilePath(uri);
		return "";
	}

	@Override
	public final String getTempPath(String uri) {
		if (this.cache != null) return this.cache.getTempPath(uri);
		return "";
	}

	@Override
	public final CacheItem getItem(String uri) {
		if (this.cache != null) return this.cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String createPath(String uri) {
		if (this.cache != null) return this.cache.createPath(uri);
		return "";
	}

	@Override
	public final void setProgress(String uri, int downloaded) {
		if (this.cache != null) this.cache.setProgress(uri, downloaded);
	}

	@Override
	public final void setProgressStatus(String uri, int downloaded, CacheItem.Status status) {
		if (this.cache != null) this.cache.setProgressStatus(uri, downloaded, status);
	}

	@Override
	public final void setStatus(String uri, CacheItem.Status status) {
		if (this.cache != null) this.cache.setStatus(uri, status);
	}

	@Override
	public final void setFilePath(String uri, String path) {
		if (this.cache != null) this.cache.setFilePath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (this.cache != null) this.cache.setDownloaded(uri, downloaded);
	}

	/**
	 * Stores the external listener only; the cache's own bridging listener is installed in
	 * onCreate and again whenever a loaded map replaces the cache.
	 */
	@Override
	public final void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * The status is sent by its enum name, for example "DOWNLOADING", so receivers get a String
	 * extra rather than the enum.
	 */
	final void broadcastStatus(String file, CacheItem.Status status) {
		Intent change = new Intent();
		change.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE");
		change.addCategory(Intent.CATEGORY_DEFAULT);
		change.putExtra("com.dalridex.titanic.ringtones.offline.extra.STATUS", status.name());
		change.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILE", file);
		this.sendBroadcast(change);
	}

	/**
	 * Generic error with an empty FILE and no ERROR_MESSAGE; it is used when no specific message
	 * is at hand, such as failed loads and saves.
	 */
	final void broadcastError() {
		Intent err = new Intent();
		err.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.ERROR");
		err.addCategory(Intent.CATEGORY_DEFAULT);
		err.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILE", "");
		this.sendBroadcast(err);
	}

	/**
	 * Used for both load and save cancels, and puts the name under FILENAME, not the FROM_URI
	 * extra that download broadcasts use.
	 */
	final void broadcastCancelled(String fromFile) {
		Intent cancel = new Intent();
		cancel.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.CANCELLED");
		cancel.addCategory(Intent.CATEGORY_DEFAULT);
		cancel.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fromFile);
		this.sendBroadcast(cancel);
	}

	/**
	 * Starts the saver service with the whole map parcelled into the intent and the target file
	 * name. It does nothing for an empty name, a null cache, or a name already being saved. The
	 * cast needs cache to be an AudioCacheMap, which is the only type assigned to it here.
	 */
	private void saveCache(String fileOut) {
		
		if (fileOut == null || fileOut.length() <= 0) return;
		
		if (this.cache == null) return;
		// A second save of the same file while one is running is dropped. A save of a different
		// file overwrites savingFileName, so replies for the earlier file are then ignored.
		if (fileOut.equals(this.savingFileName)) return;
	
		//save cache in background service
		Intent save = new Intent(this, AudioCacheSaver.class);
		save.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
		save.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fileOut);
		this.saving = true;
		this.savingFileName = fileOut;
		this.startService(save);
		
	}

	/**
	 * Starts the loader service with only the file name; the loaded map comes back in a LOADED
	 * broadcast. The same guards apply as in saveCache, and a matching pending name is cleared
	 * because its load is now under way.
	 */
	final void loadCache(String fileIn) {
		
		if (fileIn == null || fileIn.length() <= 0) return;
		
		if (this.cache == null) return;
		if (fileIn.equals(this.loadingFileName)) return;
	
		Intent load = new Intent(this, AudioCacheLoader.class);
		load.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fileIn);
		this.loading = true;
		this.loadingFileName = fileIn;
		this.startService(load);
		//no longer pending
		if (fileIn.equals(this.pendingFileName)) this.pendingFileName = "";
		
	}

	/**
	 * fileIn must be non-null; an empty name is ignored. Example: with nothing loaded, requesting
	 * "a.dat" loads it at once. With "a.dat" loaded, requesting "b.dat" sets pending to "b.dat"
	 * and saves "a.dat", and the SAVED reply for "a.dat" then loads "b.dat". Requesting "a.dat"
	 * again only clears any pending name.
	 */
	public final void requestCache(String fileIn) {
		
		if (fileIn.length() <= 0) return;
		
		if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
			//fresh start? load immediately
			this.loadCache(fileIn);
		}
		else if (!fileIn.equals(this.loadedFileName)) {
			//save the current cache first
			//once saved, the pending cache is loaded
			this.pendingFileName = fileIn;
			// Saving first keeps changes to the current map, because a finished load replaces
			// cache with the map read from disk.
			this.saveCache(this.loadedFileName);
		}
		else {
			//no change
			this.pendingFileName = "";
		}		
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder that wraps this instance, so they can call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	@Override
	public void onCreate() {

		// A null cache or the shared EMPTY map is replaced, so the listener below is attached to a
		// map owned by this service.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		
		// This bridge turns each cache status change into a STATUS_CHANGE broadcast and then calls
		// the external listener, if one is set.
		this.cache.setListener( new StatusListener() {

			@Override
			public void onStatusChanged(String uri, CacheItem.Status status) {

				//inform listener of change
				AudioCacheService.this.broadcastStatus(uri, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(uri, status);
				}
				
				
			}});

		//receiver to get feedback
		if (this.downloaderReceiver == null) {
			
			// Results from the download service: progress, completion, cancellation and failure.
			IntentFilter filter = new IntentFilter("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) this.registerLocalReceiver(this.downloaderReceiver, filter);
			
		}//end if  has a receiver yet

		if (this.saverReceiver == null) {
			
			// Results from the saver service; registering this receiver also resets the save
			// tracking, so a new save is not blocked.
			IntentFilter filter = new IntentFilter("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.registerLocalReceiver(this.saverReceiver, filter);
				this.saving = false;
				this.savingFileName = "";
			}
			
		}//end if
		
		if (this.loaderReceiver == null) {
			
			// Results from the loader service; registering this receiver also resets the load
			// tracking.
			IntentFilter filter = new IntentFilter("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.registerLocalReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFileName = "";
			}
			
		}//end if
		
	}

	/**
	 * On Android 13 and later, receivers are registered as not exported, so only broadcasts from
	 * this app reach them; older versions use the two-argument form.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.registerReceiver(receiver, filter);
		}
	}

	/**
	 * The receivers are unregistered before the final save, so that save's SAVED reply is not
	 * handled by this service. Because savingFileName was just reset, the final save is not
	 * dropped as a duplicate, but it is skipped if no file was ever loaded.
	 */
	@Override
	public void onDestroy() {

		//cleanup
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFileName = "";
		}
		
		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFileName = "";
		}

		this.saveCache(this.loadedFileName);
		
		//cleanup
		if (this.cache != null) this.cache.setListener(null);
		// Once cache is null, the delegating methods return their defaults and startDownload and
		// deleteDownload return false.
		this.cache = null;
		
	}

	/**
	 * Expects a non-null intent with an action, because getAction is dereferenced directly;
	 * actions it does not recognise, as well as START and SET_ITEM, do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.START")) {
			//nothing to do, service is already started
			
		}
		else if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.SAVE_CACHE")) {
			String fileOut = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
			if (fileOut == null || fileOut.length() == 0) {
				// When no FILENAME extra is given, save and load both fall back to the same
				// default cache file name.
				fileOut = "com.dalridex.titanic.ringtones.offline_cache.dat";
			}
			this.saveCache(fileOut);
		}
		else if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.LOAD_CACHE")) {
			String fileIn = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
			if (fileIn == null || fileIn.length() == 0) {
				fileIn = "com.dalridex.titanic.ringtones.offline_cache.dat";
			}
			this.loadCache(fileIn);
		}
		else if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.SET_ITEM")) {
			//nothing to do
			
		}
		else if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalridex.titanic.ringtones.offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", false);
			// The boolean result is discarded, so a download refused for lack of network produces
			// no broadcast here.
			this.startDownload(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.dalridex.titanic.ringtones.offline.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
			this.deleteDownload(fromUri);
		}
		
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents arrive.
		return Service.START_NOT_STICKY;
		
	}
	
	//receiver classes
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		/**
		 * A reply is used only if its FILENAME equals loadingFileName; replies for an older or
		 * replaced load are ignored. Every accepted outcome clears the load tracking.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
	
			String action = intent.getAction();
			String fromFile;
			if ("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				//pull data out of service, intended
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.loadingFileName)) return;
	
				AudioCacheService.this.loadedFileName = fromFile;
	
				// The whole map is replaced, including every item status. Because the new map
				// comes from a parcel, the bridging listener has to be attached again just below,
				// or status changes would stop being broadcast.
				AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("com.dalridex.titanic.ringtones.offline.extra.AUDIO_CACHE");
	
				if (fromFile.equals(AudioCacheService.this.pendingFileName)) {
					//pending cache has been loaded
					AudioCacheService.this.pendingFileName = "";
				}
	
				//ensure listener still set
				AudioCacheService.this.cache.setListener(new StatusListener() {
	
					@Override
					public void onStatusChanged(String uri, CacheItem.Status status) {
						//inform listener of change
						AudioCacheService.this.broadcastStatus(uri, status);
						if (AudioCacheService.this.listener != null) {
							AudioCacheService.this.listener.onStatusChanged(uri, status);
						}
						
						
					}});
	
				//tell all subscribed listeners that a cache was loaded
				Intent loaded = new Intent();
				// LOADED is sent only after the new map and its listener are in place, so a
				// receiver of the broadcast can query the service straight away.
				loaded.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				loaded.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fromFile);
				AudioCacheService.this.sendBroadcast(loaded);
	
				//no longer active, DONE
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFileName = "";
				
			}
			else if ("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.loadingFileName)) return;
	
				//report cancelled load
				AudioCacheService.this.broadcastCancelled(fromFile);
	
				//no longer active, DONE
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFileName = "";
				
			}
			else if ("com.dalridex.titanic.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.loadingFileName)) return;
	
				//report error with load
				AudioCacheService.this.broadcastError();
	
				//no longer active, DONE
				AudioCacheService.this.loading = false;
				AudioCacheService.this.loadingFileName = "";
				
			}
			
		}
		
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		/**
		 * Replies are matched against savingFileName. SAVED, CANCELLED and ERROR all clear the
		 * save tracking and then load any pending file, so a pending load goes ahead even when the
		 * save failed or was cancelled.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String action = intent.getAction();
			String fromFile;
			if ("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				// This check also ignores the reply to a save that was replaced by a save of
				// another file.
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.savingFileName)) return;
	
				//tell all subscribed listeners that the cache was saved
				Intent saved = new Intent();
				saved.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME", fromFile);
				AudioCacheService.this.sendBroadcast(saved);
	
				//no longer active, DONE
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFileName = "";
	
				//any queued cache requests? process now!
				if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
					// loadCache runs while savingFileName is already empty, so a pending file
					// equal to the one just saved is not blocked by the save guard.
					AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
					AudioCacheService.this.pendingFileName = "";
				}
				
			}
			else if ("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.savingFileName)) return;
	
				//report cancelled save
				AudioCacheService.this.broadcastCancelled(fromFile);
	
				//no longer active, DONE
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFileName = "";
				
				//any queued cache requests? process now!
				if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
					AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
					AudioCacheService.this.pendingFileName = "";
				}
				
			}
			else if ("com.dalridex.titanic.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				fromFile = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FILENAME");
				if (fromFile == null || !fromFile.equals(AudioCacheService.this.savingFileName)) return;
	
				//report error with save
				AudioCacheService.this.broadcastError();
	
				//no longer active, DONE
				AudioCacheService.this.saving = false;
				AudioCacheService.this.savingFileName = "";
				
				//any queued cache requests? process now!
				if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
					AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
					AudioCacheService.this.pendingFileName = "";
				}
				
			}	
			
		}
		
	}
	
	/**
	 * Turns FileDownloader results into item status changes and AudioCache broadcasts for the UI.
	 * Each branch first requires a non-empty URI that the current map already holds.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	
			String action = intent.getAction();
			String fromUri;
			String toPath;
	
			if ("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
				// The hasItem check drops replies for URIs missing from the current map, for
				// example after a load replaced the map during a download.
				if (fromUri == null || fromUri.length() <= 0 || 
						!AudioCacheService.this.cache.hasItem(fromUri)) return;
	
				toPath = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH");
				// Moving from QUEUED to DOWNLOADING is what makes the item cancellable through
				// cancelDownload. This branch has no return, but the later branches test other
				// actions, so none of them runs after it.
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
	
				Intent downloading = new Intent();
				downloading.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.DOWNLOADING");
				downloading.addCategory(Intent.CATEGORY_DEFAULT);
				downloading.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
				downloading.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", toPath);
				AudioCacheService.this.sendBroadcast(downloading);
				
			}//end if  a file is being downloaded
	
			if ("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || 
						!AudioCacheService.this.cache.hasItem(fromUri)) return;
	
				//handle reply from related download action
				toPath = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH");
				// The item is marked downloaded before its status changes, so isDownloaded already
				// returns true when the status change is announced.
				AudioCacheService.this.cache.setDownloaded(fromUri, true);
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
	
				//tell listening UI, finished!
				boolean autoplay = intent.getBooleanExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", false);
				Intent downloaded = new Intent();
				downloaded.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.DOWNLOADED");
				downloaded.addCategory(Intent.CATEGORY_DEFAULT);
				downloaded.putExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI", fromUri);
				downloaded.putExtra("com.dalridex.titanic.ringtones.offline.extra.TO_PATH", toPath);
				downloaded.putExtra("com.dalridex.titanic.ringtones.offline.extra.AUTOPLAY", autoplay);
				AudioCacheService.this.sendBroadcast(downloaded);
				
				return;
				
			}//end if  a file was just downloaded
	
			if ("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || 
						!AudioCacheService.this.cache.hasItem(fromUri)) return;
	
				// A cancelled download only gets a status change here; no separate AudioCache
				// broadcast is sent.
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
	
				return;
				
			}//end if  a file download was cancelled
	
			if ("com.dalridex.titanic.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || 
						!AudioCacheService.this.cache.hasItem(fromUri)) return;
	
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);
	
				//report error with attempted download 
				String err = intent.getStringExtra("com.dalridex.titanic.ringtones.offline.extra.ERROR_MESSAGE");
				// A non-empty downloader message goes to the UI with the URI under FILE; otherwise
				// the generic error without a file is sent.
				if (err != null && err.length() > 0) {
					Intent error = new Intent();
					error.setAction("com.dalridex.titanic.ringtones.offline.AudioCache.broadcast.ERROR");
					error.addCategory(Intent.CATEGORY_DEFAULT);
					error.putExtra("com.dalridex.titanic.ringtones.offline.extra.ERROR_MESSAGE", err);
					error.putExtra("com.dalridex.titanic.ringtones.offline.extra.FILE", fromUri);
					AudioCacheService.this.sendBroadcast(error);
					
				}
				else {
					//any error
					AudioCacheService.this.broadcastError();
				}//end else  something happened but no msg
				
			}//end if  a file download failed
			
		}
		
	}//end BroadcastReceiver
	
}
