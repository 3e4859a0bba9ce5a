/*
 * File URIs give their path directly; any other URI is resolved through the content resolver's
 * DATA column.
 */
package com.gartavel.silu.shipper.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * @Describe Uri 转文件路径
 */
public class Uri2PathUtil {
    public String getRealPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Stays null when the query gives no cursor, the DATA column is absent or there are no
        // rows, so callers must handle null.
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // Only the first row is read.
            if (column >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column);
            }
            cursor.close();
        }
        return path;
    }
}
