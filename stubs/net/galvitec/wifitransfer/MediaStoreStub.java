/*
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have.
 * It indexes the media files found on external storage when asked: images and video of the
 * external volume, columns _data and _display_name; the internal volume holds none. It accepts
 * inserts, and lists what they add once the files are on storage.
 */
package net.galvitec.wifitransfer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreStub extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "webm", "mkv");
    private long inserted;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_display_name"});
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("external")) {
            index(Environment.getExternalStorageDirectory(), segments.get(1).equals("video") ? VIDEOS : IMAGES, cursor);
        }
        return cursor;
    }

    private void index(File dir, List<String> extensions, MatrixCursor cursor) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) {
                index(child, extensions, cursor);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                cursor.addRow(new Object[]{child.getAbsolutePath(), name});
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++inserted);
    }

    @Override
    public String getType(Uri uri) {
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
