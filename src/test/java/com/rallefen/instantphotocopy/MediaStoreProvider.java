package com.rallefen.instantphotocopy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** The device's media store for the tests: its images, oldest first, each with its file path. */
public class MediaStoreProvider extends ContentProvider {
	final List<String> images = new ArrayList<String>();

	/** Adds an image as a camera or gallery app does, and returns its content Uri. */
	Uri add(String path) {
		images.add(path);
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(images.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID });
		String id = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? null : uri.getLastPathSegment();
		for (int i = 1; i <= images.size(); i++) {
			if (id == null || id.equals(String.valueOf(i))) {
				cursor.addRow(new Object[] { images.get(i - 1), i });
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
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
