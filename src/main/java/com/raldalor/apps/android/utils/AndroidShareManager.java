package com.raldalor.apps.android.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.raldalor.apps.geemeter.ShareManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares a file through the system chooser. The file goes out as a content URI of the Provider
 * below, with read permission granted to the app that receives it.
 */
public class AndroidShareManager implements ShareManager {
	public static final String AUTHORITY = "com.raldalor.apps.geemeter.share";

	private Context context;

	public AndroidShareManager(Context context) {
		this.context = context;
	}

	@Override
	public boolean share(File file) {
		Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("application/vnd.google-earth.kmz");
		send.putExtra(Intent.EXTRA_STREAM, uri);
		// The receiving app can open the URI only through this grant.
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			context.startActivity(Intent.createChooser(send, file.getName()));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Not exported: other apps read only the files whose URIs were granted to them with a share.
	 */
	public static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// Nothing to set up; every call works from its URI alone.
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file opens read-only, whatever mode the caller asks for.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/vnd.google-earth.kmz";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only file streams are served; queries, inserts, deletes and updates do nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
