package com.cytelix.piaoquanvideoplus.album.matisse.internal.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PathUtils {
    /**
     * The file path behind a uri: a file uri's path, or a content uri's data column; null when
     * neither is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // File uris give their own path without a query.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // The cursor is closed even when the method returns from inside the block.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // This is the first row's data column, which can itself be null.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }
}
