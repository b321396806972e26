// Stand-in for the phone's documents provider, for the tests and the start only (not in the app):
// Robolectric has none. A picked folder tree (ACTION_OPEN_DOCUMENT_TREE) is backed by a plain
// folder; a document's id is its absolute path. It answers the calls that DocumentsContract and
// DocumentFile make: query a document or its children, create, rename, delete, open.
// (It can't extend DocumentsProvider: Robolectric's resolver calls the query form that it refuses.)
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "host.documents";
    /**
     * DocumentsContract's own names for its calls and their URI extra.
     */
    private static final String CREATE = "android:createDocument", RENAME = "android:renameDocument",
            DELETE = "android:deleteDocument", EXTRA_URI = "uri";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /**
     * Registers the provider and returns the tree URI that the folder picker hands back for folder.
     */
    public static Uri install(File folder) {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document's row, or its children's rows for a children URI; no row for a missing file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = new File(DocumentsContract.getDocumentId(uri));
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file};
        for (File row : files == null ? new File[0] : files) {
            if (!row.exists()) continue;
            boolean dir = row.isDirectory();
            cursor.newRow()
                    .add(Document.COLUMN_DOCUMENT_ID, row.getAbsolutePath())
                    .add(Document.COLUMN_DISPLAY_NAME, row.getName())
                    .add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                    .add(Document.COLUMN_SIZE, row.length())
                    .add(Document.COLUMN_LAST_MODIFIED, row.lastModified());
        }
        return cursor;
    }

    /**
     * Creates, renames or deletes the document named by the extras, as DocumentsContract asks.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        File file = new File(DocumentsContract.getDocumentId(uri));
        File result = file;
        boolean done;
        try {
            if (CREATE.equals(method)) {
                result = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? result.mkdir() : result.createNewFile();
            } else if (RENAME.equals(method)) {
                result = new File(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                done = !result.exists() && file.renameTo(result);
            } else if (DELETE.equals(method)) {
                done = file.delete();
            } else {
                return super.call(method, arg, extras);
            }
        } catch (IOException e) {
            done = false;
        }
        if (!done) {
            throw new IllegalStateException(method + " failed for " + result);
        }
        Bundle out = new Bundle();
        out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, result.getAbsolutePath()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
