// Host stand-in for the device's media store (MediaStore, authority "media"): the images, video, audio and Files
// tables as one SQLite table, queried with the caller's projection, selection, arguments and order, an item uri
// naming its row by id. A row inserted with the path of an existing file is that file scanned (its size,
// dimensions, length and times read from it); a row inserted without a path gets a new file under external
// storage (RELATIVE_PATH/DISPLAY_NAME), written through openFile and scanned when IS_PENDING is cleared.
// ShadowHostPackageManager resolves the authority to it, so each test and the start command has a fresh, empty one.
package com.calnotor.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HostMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    /** Puts a file of the device's storage into the store, as the media scanner does: its uri, or null for a file that is no media. */
    public static Uri add(Context context, File file) {
        int type = mediaType(mimeType(file.getName()));
        Uri collection = type == FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return collection == null ? null : context.getContentResolver().insert(collection, values);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type INTEGER,"
                + " mime_type TEXT, _display_name TEXT, title TEXT, artist TEXT, is_music INTEGER, width INTEGER,"
                + " height INTEGER, duration INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " _size INTEGER, bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** The media type of a uri's table: images, video and audio; 0 for the Files table, which holds them all. */
    private static int mediaType(Uri uri) {
        switch (uri.getPathSegments().get(1)) {
            case "images":
                return FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return FileColumns.MEDIA_TYPE_VIDEO;
            case "audio":
                return FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return 0;
        }
    }

    /** The media type of a MIME type; 0 for a file that is no media. */
    private static int mediaType(String mime) {
        return mime.startsWith("image/") ? FileColumns.MEDIA_TYPE_IMAGE : mime.startsWith("video/") ? FileColumns.MEDIA_TYPE_VIDEO
                : mime.startsWith("audio/") ? FileColumns.MEDIA_TYPE_AUDIO : 0;
    }

    /** The rows a uri names (its table's, or its item's) that the selection admits; its values are those of args(). */
    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("1");
        if (mediaType(uri) != 0) {
            where.append(" AND media_type=?");
        }
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            where.append(" AND _id=?");
        }
        // in parentheses: the app's album selections close one early to add their GROUP BY
        return TextUtils.isEmpty(selection) ? where.toString() : where + " AND (" + selection + ")";
    }

    /** The values of where()'s own terms, then the caller's. */
    private static String[] args(Uri uri, String[] args) {
        List<String> all = new ArrayList<>();
        if (mediaType(uri) != 0) {
            all.add(String.valueOf(mediaType(uri)));
        }
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            all.add(uri.getLastPathSegment());
        }
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Cursor cursor = db.query("files", projection, where(uri, selection), args(uri, args), null, null, order);
        cursor.setNotificationUri(resolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{FileColumns.MIME_TYPE}, null, null, null)) {
            return TextUtils.isDigitsOnly(uri.getLastPathSegment()) && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file;
        if (row.getAsString(FileColumns.DATA) != null) {
            file = new File(row.getAsString(FileColumns.DATA));
        } else {
            String type = mediaType(uri) == FileColumns.MEDIA_TYPE_VIDEO ? Environment.DIRECTORY_MOVIES
                    : mediaType(uri) == FileColumns.MEDIA_TYPE_AUDIO ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_PICTURES;
            String dir = row.containsKey(FileColumns.RELATIVE_PATH) ? row.getAsString(FileColumns.RELATIVE_PATH) : type;
            file = new File(new File(Environment.getExternalStorageDirectory(), dir), row.getAsString(FileColumns.DISPLAY_NAME));
            String name = file.getName();
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            for (int n = 1; file.exists(); n++) {      // a name taken: "name (1).ext", as a device names it
                file = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            file.getParentFile().mkdirs();
            row.put(FileColumns.DATA, file.getAbsolutePath());
        }
        put(row, FileColumns.MEDIA_TYPE, mediaType(uri) != 0 ? mediaType(uri) : mediaType(mimeType(file.getName())));
        scan(file, row);
        long id = db.insertOrThrow("files", null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(item);
        return item;
    }

    /** The app's resolver: a store made between two tests, by a late background thread of the first, has no context. */
    private ContentResolver resolver() {
        return (getContext() != null ? getContext() : RuntimeEnvironment.getApplication()).getContentResolver();
    }

    /** Tells the observers of a uri and those of the same rows in the Files table, as the device's store does. */
    private void notifyChange(Uri uri) {
        resolver().notifyChange(uri, null);
        Uri files = MediaStore.Files.getContentUri(uri.getPathSegments().get(0));
        resolver().notifyChange(TextUtils.isDigitsOnly(uri.getLastPathSegment())
                ? ContentUris.withAppendedId(files, ContentUris.parseId(uri)) : files, null);
    }

    /** Fills the columns the inserter left out from the file, as the media scanner reads them. */
    private static void scan(File file, ContentValues row) {
        String name = file.getName();
        put(row, FileColumns.MIME_TYPE, mimeType(name));
        put(row, FileColumns.DISPLAY_NAME, name);
        put(row, FileColumns.TITLE, name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
        File parent = file.getParentFile();
        put(row, FileColumns.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        put(row, FileColumns.BUCKET_DISPLAY_NAME, parent.getName());
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        if ((parent.getAbsolutePath() + "/").startsWith(root)) {
            put(row, FileColumns.RELATIVE_PATH, (parent.getAbsolutePath() + "/").substring(root.length()));
        }
        put(row, FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        int type = row.getAsInteger(FileColumns.MEDIA_TYPE);
        put(row, "is_music", type == FileColumns.MEDIA_TYPE_AUDIO ? 1 : 0);
        if (!file.isFile()) {
            return;     // not written yet
        }
        put(row, FileColumns.SIZE, file.length());
        put(row, FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        put(row, FileColumns.DATE_TAKEN, file.lastModified());      // no shot time given: the file's time
        if (type == FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            put(row, FileColumns.WIDTH, bounds.outWidth > 0 ? bounds.outWidth : null);
            put(row, FileColumns.HEIGHT, bounds.outHeight > 0 ? bounds.outHeight : null);
        } else if (type == FileColumns.MEDIA_TYPE_VIDEO || type == FileColumns.MEDIA_TYPE_AUDIO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                put(row, FileColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                put(row, FileColumns.WIDTH, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                put(row, FileColumns.HEIGHT, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                put(row, FileColumns.TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                put(row, FileColumns.ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            } catch (RuntimeException e) {
                // not a file the reader knows: listed without its length and size
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // nothing held
                }
            }
        }
        put(row, FileColumns.ARTIST, type == FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.UNKNOWN_STRING : null);
    }

    /** Sets a column the row has no value for. */
    private static void put(ContentValues row, String column, Object value) {
        if (row.get(column) == null && value != null) {
            row.put(column, value.toString());
        }
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "mp4":
                return "video/mp4";
            case "m4a":
                return "audio/mp4";
            case "mp3":
                return "audio/mpeg";
            default:
                return "application/octet-stream";
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = db.update("files", values, where(uri, selection), args(uri, args));
        if (Integer.valueOf(0).equals(values.getAsInteger(FileColumns.IS_PENDING))) {
            // the owner has written the file: the scanner reads what it was not told
            try (Cursor rows = db.query("files", null, where(uri, selection), args(uri, args), null, null, null)) {
                while (rows.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(rows, row);
                    scan(new File(row.getAsString(FileColumns.DATA)), row);
                    db.update("files", row, "_id=?", new String[]{row.getAsString(FileColumns._ID)});
                }
            }
        }
        notifyChange(uri);
        return count;
    }

    /** Removes the rows and their files, as the device's store does. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor rows = query(uri, new String[]{FileColumns.DATA}, selection, args, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        int count = db.delete("files", where(uri, selection), args(uri, args));
        notifyChange(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
            if (!TextUtils.isDigitsOnly(uri.getLastPathSegment()) || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
