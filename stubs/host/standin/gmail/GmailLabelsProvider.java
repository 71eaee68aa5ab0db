/*
 * Stand-in for the Gmail app's public labels content provider
 * (content://com.google.android.gm/<account>/labels), which can't be had here. It answers each
 * account's inbox label ("^i") with the unread count of GmailServer's store. The run registers it.
 */
package standin.gmail;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public class GmailLabelsProvider extends ContentProvider {

    public static void register() {
        Robolectric.setupContentProvider(GmailLabelsProvider.class, "com.google.android.gm");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] { "canonicalName", "name", "numUnreadConversations" };
        MatrixCursor cursor = new MatrixCursor(columns);
        if (uri.getPathSegments().size() != 2 || !uri.getPathSegments().get(1).equals("labels")) return cursor;
        int unread = GmailServer.unreadInboxCount(uri.getPathSegments().get(0));
        // Only one row, the inbox, is answered for any account name, whereas the Gmail app's
        // provider returns a row for each of the account's labels.
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++)
            row[i] = columns[i].equals("canonicalName") ? "^i" : columns[i].equals("name") ? "Inbox" : columns[i].equals("numUnreadConversations") ? unread : null;
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
