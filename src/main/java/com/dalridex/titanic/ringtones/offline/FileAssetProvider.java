/*
 * Serves files packaged in the app's assets through content URIs, where the URI path minus its
 * leading slash is the asset name. onCreate stores the asset manager, and both file-opening
 * methods and query depend on it. The opening methods return the asset's descriptor directly.
 * query builds a one-row cursor with the display name, size when known, a MIME type guessed from
 * the extension, and the last path segment as its data value. The write operations change nothing.
 */
package com.dalridex.titanic.ringtones.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class FileAssetProvider extends ContentProvider {
	/**
	 * Set in onCreate and used by every open and query call.
	 */
	private AssetManager assets;

	private static String getErrorMessage(final Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(final Uri uri) {
		// Guesses from the file extension alone and yields null for unrecognised extensions.
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		assets = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
		// Strips the leading slash, so a path of "/sounds/a.ogg" opens the asset "sounds/a.ogg".
		final String fileName = uri.getPath().substring(1);

		if (fileName == null) throw new FileNotFoundException(getErrorMessage(uri));

		try {
			// openFd only succeeds for assets stored uncompressed in the package; any IOException
			// is reported to the caller as FileNotFoundException.
			return assets.openFd(fileName);
		} catch (final IOException e) {
			throw new FileNotFoundException(getErrorMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) {
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(final Uri uri, final String mimeType, final Bundle opts) throws FileNotFoundException {
		// Resolves the asset the same way as openAssetFile and ignores the requested MIME type.
		final String fileName = uri.getPath().substring(1);

		if (fileName == null) throw new FileNotFoundException(getErrorMessage(uri));

		try {
			return assets.openFd(fileName);
		} catch (final IOException e) {
			throw new FileNotFoundException(getErrorMessage(uri));
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final String fileName = uri.getPath().substring(1);

		// Zero means unknown, covering both an asset that cannot be opened and an empty one.
		long size = 0;

		if (fileName != null) {
			AssetFileDescriptor afd = null;

			try {
				afd = assets.openFd(fileName);
				if (afd != null) {
					size = afd.getLength();
				}
			} catch (final IOException e) {
				// size stays 0 when the asset cannot be opened
			} finally {
				try {
					// The descriptor is opened only to read its length, so it is closed here
					// whether or not that read succeeded.
					if (afd != null) afd.close();
				} catch (final IOException e) {
				}
			}
		}

		// The SIZE column is dropped when the size is unknown, so a 4096-byte asset gets four
		// columns and a missing one gets three.
		final String[] columns = size == 0 ? new String[] { OpenableColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.DATA } : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaColumns.MIME_TYPE, MediaColumns.DATA };

		final MatrixCursor cursor = new MatrixCursor(columns);

		// Row values follow the column order chosen above, and DATA holds the file name rather
		// than a filesystem path.
		cursor.addRow(size == 0 ? new Object[] { uri.getLastPathSegment(), getType(uri), uri.getLastPathSegment() } : new Object[] { uri.getLastPathSegment(), size, getType(uri), uri.getLastPathSegment() });

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
