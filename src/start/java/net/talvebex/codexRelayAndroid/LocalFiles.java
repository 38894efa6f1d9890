/*
 * Serves content: URIs that carry a local file's absolute path, so shares and picker answers can
 * hand real files to the app under Robolectric. uri builds such a URI and clip bundles several of
 * them. query and openFile turn a URI back into its file to report the name and size, or to open
 * it in the requested mode. insert, delete and update change nothing.
 */
package net.talvebex.codexRelayAndroid;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** The system's document side under Robolectric: content: URIs that read and write local files. */
public final class LocalFiles extends ContentProvider {
    static final String AUTHORITY = "local.files";

    static Uri uri(File file) {
        // appendPath encodes the whole absolute path as one segment, slashes included, so
        // getLastPathSegment in file returns the decoded path intact.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getAbsolutePath()).build();
    }

    /** The files' URIs as one clip, the way a share or a picker hands several files over. */
    static ClipData clip(List<File> files) {
        // The first file becomes the clip's first item, under an empty label; an empty list throws
        // here, so callers must pass at least one file.
        ClipData clip = ClipData.newRawUri("", uri(files.get(0)));
        for (File file : files.subList(1, files.size())) clip.addItem(new ClipData.Item(uri(file)));
        return clip;
    }

    private static File file(Uri uri) {
        return new File(uri.getLastPathSegment());
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length gives 0 for a file that does not exist, so such a URI still yields one row.
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string into flags, so a write mode from a save dialog
        // reaches the local file itself.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        // Every URI is reported with this one generic type, whatever the file holds.
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
