// Stand-in for Android's media provider (see README, "Stand-ins").
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Android's media provider, which Robolectric lacks; the example and the tests
 * register it for the "media" authority. It answers MediaStore queries of images and videos from
 * rows for real files (filtered by the MIME types asked for, newest first when the sort order asks
 * for date_modified desc; a row is modified when it is added), opens their files, and inserts a new
 * empty image file for the camera.
 */
public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static class Row {
        long id;
        String table;
        File file;
        String mime;
        long dateAdded;
        long duration;
    }

    private final List<Row> rows = new ArrayList<>();

    /**
     * Adds a row for a real file. table is "images" or "video"; dateAdded is in seconds and
     * duration in milliseconds.
     */
    public synchronized Uri addFile(String table, File file, String mime, long dateAdded, long duration) {
        Row row = new Row();
        row.id = rows.size() + 1;
        row.table = table;
        row.file = file;
        row.mime = mime;
        row.dateAdded = dateAdded;
        row.duration = duration;
        rows.add(row);
        return Uri.parse("content://" + AUTHORITY + "/external/" + table + "/media/" + row.id);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<Row> matching(Uri uri) {
        List<String> segments = uri.getPathSegments();
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            if (segments.size() > 1 && !segments.get(1).equals(row.table)) continue;
            if (segments.size() > 3 && Long.parseLong(segments.get(3)) != row.id) continue;
            result.add(row);
        }
        return result;
    }

    private synchronized Row row(Uri uri) throws FileNotFoundException {
        List<Row> found = uri.getPathSegments().size() > 3 ? matching(uri) : new ArrayList<>();
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        return found.get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<Row> found = matching(uri);
        if (selection != null && selection.contains(MediaStore.MediaColumns.MIME_TYPE) && selectionArgs != null) {
            found.removeIf(row -> !Arrays.asList(selectionArgs).contains(row.mime));
        }
        String order = sortOrder == null ? "" : sortOrder.toLowerCase(Locale.ROOT);
        if (order.contains(MediaStore.MediaColumns.DATE_MODIFIED) && order.contains("desc")) {
            found.sort((a, b) -> Long.compare(b.dateAdded, a.dateAdded));
        }
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.MediaColumns._ID: values[i] = row.id; break;
                    case MediaStore.MediaColumns.DATA: values[i] = row.file.getAbsolutePath(); break;
                    case MediaStore.MediaColumns.MIME_TYPE: values[i] = row.mime; break;
                    case MediaStore.MediaColumns.DATE_ADDED:
                    case MediaStore.MediaColumns.DATE_MODIFIED: values[i] = row.dateAdded; break;
                    case MediaStore.MediaColumns.DURATION: values[i] = row.duration; break;
                    case MediaStore.MediaColumns.SIZE: values[i] = row.file.length(); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: values[i] = row.file.getName(); break;
                    default: values[i] = null;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(row(uri).file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(getContext().getCacheDir(), "media");
        File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
        try {
            if (!dir.exists() && !dir.mkdirs() || !file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return addFile(uri.getPathSegments().get(1), file, "image/jpeg", System.currentTimeMillis() / 1000, 0);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return row(uri).mime;
        } catch (FileNotFoundException e) {
            return null;
        }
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
