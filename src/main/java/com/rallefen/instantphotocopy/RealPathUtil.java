package com.rallefen.instantphotocopy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri into its file path: a file Uri's own path, else the media store's DATA
 * column for it.
 */
public class RealPathUtil {

	public static String getRealPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] selectionArgs = null;
		// A document from the system picker names its media store row in its id, as "image:<id>".
		if (DocumentsContract.isDocumentUri(context, uri)) {
			selection = MediaStore.Images.Media._ID + "=?";
			selectionArgs = new String[] { DocumentsContract.getDocumentId(uri).split(":")[1] };
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
