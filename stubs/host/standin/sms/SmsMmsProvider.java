/*
 * Stand-in for Android's SMS/MMS content provider, which Robolectric does not have: an in-memory
 * SQLite store behind the authorities "sms" and "mms", with the URIs and columns the app uses, and
 * "mms-sms" for the thread lookup content://mms-sms/threadID?recipient=<address>.
 * The run registers it with register(). Like the real provider it gives each new address a thread
 * id, files rows by box (inbox, outbox, sent, ...) and notifies observers of every change.
 */
package standin.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class SmsMmsProvider extends ContentProvider {

    /** Box names of content://sms/<box> and content://mms/<box>, by their type / msg_box value. */
    private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteDatabase db;

    public static SmsMmsProvider register() {
        SmsMmsProvider provider = Robolectric.setupContentProvider(SmsMmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", provider);
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, date INTEGER,"
                + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1,"
                + " subject TEXT, body TEXT, service_center TEXT, reply_path_present INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " read INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, msg_box INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
        return true;
    }

    /** The table, and the condition with its arguments, that a URI stands for. */
    private static final class Target {
        String table;
        String where;
        final List<String> args = new ArrayList<String>();
        String box;
        String msgId;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        boolean sms = "sms".equals(uri.getAuthority());
        t.table = sms ? "sms" : "pdu";
        List<String> path = uri.getPathSegments();
        if (path.size() >= 1 && BOXES.contains(path.get(0)) && !path.get(0).equals("all")) {
            t.box = String.valueOf(BOXES.indexOf(path.get(0)));
            t.where = (sms ? "type" : "msg_box") + "=?";
            t.args.add(t.box);
        } else if (path.size() == 1) {
            t.where = "_id=?";
            t.args.add(path.get(0));
        } else if (path.size() == 2 && !sms && path.get(1).equals("addr")) {
            t.table = "addr";
            t.msgId = path.get(0);
            t.where = "msg_id=?";
            t.args.add(t.msgId);
        }
        return t;
    }

    private static String where(Target t, String selection) {
        if (t.where == null) return selection;
        return selection == null ? t.where : "(" + selection + ") AND " + t.where;
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<String>();
        if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
        all.addAll(t.args);
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("mms-sms".equals(uri.getAuthority())) {
            MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
            thread.addRow(new Object[] { threadId(uri.getQueryParameter("recipient")) });
            return thread;
        }
        Target t = target(uri);
        Cursor cursor = db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t.table.equals("addr")) {
            row.put("msg_id", t.msgId);
        } else {
            if (t.box != null) row.put(t.table.equals("sms") ? "type" : "msg_box", Integer.valueOf(t.box));
            if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
            if (!row.containsKey("thread_id") && row.getAsString("address") != null)
                row.put("thread_id", threadId(row.getAsString("address")));
        }
        long id = db.insert(t.table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
    }

    private long threadId(String address) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        // Each distinct address string gets its own thread, so "+15551234" and "5551234" get
        // different thread ids. The platform provider compares phone numbers loosely and keys
        // threads by the whole recipient set.
        db.insertWithOnConflict("threads", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM threads WHERE address=?", new String[] { address });
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db.update(t.table, values, where(t, selection), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = db.delete(t.table, where(t, selection), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub. The platform SMS provider answers with cursor MIME types for
        // its message URIs.
        return null;
    }
}
