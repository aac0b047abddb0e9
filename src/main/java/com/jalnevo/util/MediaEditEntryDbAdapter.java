/*
 * Stores MediaEditEntry records in one SQLite table keyed by a unique uuid, through one lazily
 * created shared instance. Each public method is synchronized and wraps its work between openDb
 * and closeDb. openDb takes the writable database and begins a transaction; closeDb ends that
 * transaction and closes the helper, so no connection stays open between calls. Writes mark the
 * transaction successful after their statement runs, while reads never do, which changes nothing
 * for them. save and delete(String) look the row up through select before opening their own
 * transaction, and cursorToEntity turns each row back into an entry.
 */
package com.jalnevo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class MediaEditEntryDbAdapter {

    private static final Logger LOG = new Logger(MediaEditEntryDbAdapter.class.getSimpleName());

    /******** DataBase Varsions *******/
    private static final int DB_VERSION = 3;
    /**********************************/

    /******** for DB *******/

    public static final String TABLE_NAME       = "media_edit_entry";
    /**
     * These names are shared by the schema, the queries and cursorToEntity; renaming one changes
     * the on-disk column name, which existing database files will not have.
     */
    public static final String COL_ID           = "id";
    public static final String COL_UUID         = "uuid";
    public static final String COL_MEDIA_TYPE   = "media_type";
    public static final String COL_DURATION     = "duration";
    public static final String COL_EDIT_DATA    = "edit_data";
    public static final String COL_EXPORTED_FILE_PATH = "exported_file_path";
    public static final String COL_ORIG_FILE_PATH = "orig_file_path";
    public static final String COL_NO_DECO_FILE_PATH = "no_deco_file_path";
    public static final String COL_ANIMATION_INFO_FILE_PATH = "animation_info_file_path";
    public static final String COL_AUTO_ANIMATION_INFO_FILE_PATH = "auto_animation_info_file_path";
    public static final String COL_MUSIC_FILE_PATH = "music_file_path";
    public static final String COL_THUMB_FILE_PATH = "thumb_file_path";
    public static final String COL_ANIMATION_PHOTO_THUMB_PATH = "animation_photo_thumb_path";
    public static final String COL_CREATED_AT   = "created_at";
    public static final String COL_UPDATED_AT   = "updated_at";

    /**
     * Projection used for every read; cursorToEntity finds columns by name, so the order here need
     * not match the table.
     */
    private static final String[] ALL_COLUMNS = {
            COL_ID,
            COL_UUID,
            COL_MEDIA_TYPE,
            COL_DURATION,
            COL_EDIT_DATA,
            COL_EXPORTED_FILE_PATH,
            COL_ORIG_FILE_PATH,
            COL_NO_DECO_FILE_PATH,
            COL_ANIMATION_INFO_FILE_PATH,
            COL_MUSIC_FILE_PATH,
            COL_THUMB_FILE_PATH,
            COL_CREATED_AT,
            COL_UPDATED_AT,
            COL_ANIMATION_PHOTO_THUMB_PATH,
            COL_AUTO_ANIMATION_INFO_FILE_PATH
    };

    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Fresh installs get every column at once, including the two that onUpgrade adds to older
         * files, so onCreate needs no ALTER steps. The uuid is UNIQUE NOT NULL, so a second insert
         * with an existing uuid fails; save avoids this by looking the uuid up first.
         */
        private static final String CREATE_NEW_TABLE =
        		
                "CREATE TABLE "+TABLE_NAME+" ("+
                        COL_ID+" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
                        COL_UUID+" TEXT UNIQUE NOT NULL, "+
                        COL_MEDIA_TYPE+" INTEGER NOT NULL, "+
                        COL_DURATION+" INTEGER, "+
                        COL_EDIT_DATA+" TEXT, "+
                        COL_EXPORTED_FILE_PATH+" TEXT, "+
                        COL_ORIG_FILE_PATH+" TEXT, "+
                        COL_NO_DECO_FILE_PATH+" TEXT, "+
                        COL_ANIMATION_INFO_FILE_PATH+" TEXT, "+
                        COL_MUSIC_FILE_PATH+" TEXT, "+
                        COL_THUMB_FILE_PATH+" TEXT, "+
                        COL_CREATED_AT+" INTEGER, "+
                        COL_UPDATED_AT+" INTEGER, "+
                        COL_ANIMATION_PHOTO_THUMB_PATH+" TEXT, "+
                        COL_AUTO_ANIMATION_INFO_FILE_PATH+" TEXT"+
                		");";

        /**
         * Indexes on media_type, created_at and updated_at; query filters on the first and sorts
         * on the second.
         */
        private static final String CREATE_INDEX_MEDTA_TYPE =
                "CREATE INDEX media_type_index on "+TABLE_NAME+"("+COL_MEDIA_TYPE+");";

        private static final String CREATE_INDEX_CREATED_AT =
                "CREATE INDEX created_at_index on "+TABLE_NAME+"("+COL_CREATED_AT+");";

        private static final String CREATE_INDEX_UPDATED_AT =
                "CREATE INDEX updated_at_index on "+TABLE_NAME+"("+COL_UPDATED_AT+");";

        /**
         * Migration statements: ADD_COLUMN is step 2 and ADD_COLUMN_VER3 is step 3 in onUpgrade.
         */
        private static final String ADD_COLUMN =
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + COL_ANIMATION_PHOTO_THUMB_PATH + " TEXT ;";

        private static final String ADD_COLUMN_VER3 =
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + COL_AUTO_ANIMATION_INFO_FILE_PATH + " TEXT ;";

        public DatabaseHelper(Context context, String name, int version) {
            // A null CursorFactory makes the helper use the default cursors.
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LOG.i("onCreate");
            db.execSQL(CREATE_NEW_TABLE);
            db.execSQL(CREATE_INDEX_MEDTA_TYPE);
            db.execSQL(CREATE_INDEX_CREATED_AT);
            db.execSQL(CREATE_INDEX_UPDATED_AT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies each step after oldVersion up to newVersion in order; for example, 1 to 3
            // runs case 2 then case 3, while 2 to 3 runs only case 3, and versions with no case
            // are passed over. Raising DB_VERSION needs a matching case here as well as the new
            // column in CREATE_NEW_TABLE.
            int upgradeTo = oldVersion + 1;
            while (upgradeTo <= newVersion) {
                LOG.i("onUpgrade");
                switch (upgradeTo) {
                    case 2:
                        db.execSQL(ADD_COLUMN);
                        break;
                    case 3:
                        db.execSQL(ADD_COLUMN_VER3);
                        break;
                    default:
                        break;
                }
                upgradeTo ++;
            }
        }

    }

    /**********************************/

    /***** for Singleton *****/

    private static MediaEditEntryDbAdapter mDBAdapter;

    /**
     * Builds the adapter on the first call and keeps the Context passed then; later calls ignore
     * their argument.
     */
    public static MediaEditEntryDbAdapter getInstance(Context context) {
        if(mDBAdapter==null){
            mDBAdapter = new MediaEditEntryDbAdapter(context);
        }
        return mDBAdapter;
    }

    /*************************/

    private Context mContext;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    private MediaEditEntryDbAdapter(Context context) {
        mContext = context;
        // The table name doubles as the database file name.
        mDbHelper = new DatabaseHelper(mContext, TABLE_NAME, DB_VERSION);
    }

    /**
     * Every call begins a transaction that closeDb must end; without setTransactionSuccessful in
     * between, endTransaction rolls the work back.
     */
    private void openDb() {
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
    }

    /**
     * Ends the transaction, drops the reference and closes the helper, so the next openDb reopens
     * the database. Because mDb is then null, a second call skips endTransaction.
     */
    private void closeDb() {
        if (mDb != null) {
            mDb.endTransaction();
            mDb = null;
        }
        if (mDbHelper != null) mDbHelper.close();
    }

    public synchronized void save(MediaEditEntry entry) throws IOException {
        // Every column is written, nulls included, so an update also clears fields the entry no
        // longer has.
        ContentValues cv = new ContentValues();
        cv.put(COL_UUID, entry.uuid);
        cv.put(COL_MEDIA_TYPE, entry.mediaType.getId());
        cv.put(COL_DURATION, entry.duration);
        // Edit data is stored as the text of getEditInfo's result, which cursorToEntity later
        // parses as a JSONObject and hands to setEditInfo.
        if (entry.editData != null) cv.put(COL_EDIT_DATA, entry.editData.getEditInfo(mContext).toString());
        else cv.putNull(COL_EDIT_DATA);
        if (entry.exportedFilePath != null) cv.put(COL_EXPORTED_FILE_PATH, entry.exportedFilePath);
        else cv.putNull(COL_EXPORTED_FILE_PATH);
        if (entry.origFilePath != null) cv.put(COL_ORIG_FILE_PATH, entry.origFilePath);
        else cv.putNull(COL_ORIG_FILE_PATH);
        if (entry.noDecoFilePath != null) cv.put(COL_NO_DECO_FILE_PATH, entry.noDecoFilePath);
        else cv.putNull(COL_NO_DECO_FILE_PATH);
        if (entry.animationInfoFilePath != null) cv.put(COL_ANIMATION_INFO_FILE_PATH, entry.animationInfoFilePath);
        else cv.putNull(COL_ANIMATION_INFO_FILE_PATH);
        if (entry.musicFilePath != null) cv.put(COL_MUSIC_FILE_PATH, entry.musicFilePath);
        else cv.putNull(COL_MUSIC_FILE_PATH);
        if (entry.thumbFilePath != null) cv.put(COL_THUMB_FILE_PATH, entry.thumbFilePath);
        else cv.putNull(COL_THUMB_FILE_PATH);
        // Dates are stored as epoch milliseconds, and a null date becomes SQL NULL.
        if (entry.createdAt != null) cv.put(COL_CREATED_AT, entry.createdAt.getTime());
        else cv.putNull(COL_CREATED_AT);
        if (entry.updatedAt != null) cv.put(COL_UPDATED_AT, entry.updatedAt.getTime());
        else cv.putNull(COL_UPDATED_AT);
        if (entry.animationPhotoThumbFilePath != null) cv.put(COL_ANIMATION_PHOTO_THUMB_PATH, entry.animationPhotoThumbFilePath);
        else cv.putNull(COL_ANIMATION_PHOTO_THUMB_PATH);
        if (entry.autoAnimationInfoFilePath != null) cv.put(COL_AUTO_ANIMATION_INFO_FILE_PATH, entry.autoAnimationInfoFilePath);
        else cv.putNull(COL_AUTO_ANIMATION_INFO_FILE_PATH);

        // The lookup must run before openDb because select opens and closes the database itself;
        // calling it inside the transaction would end that transaction early.
        MediaEditEntry oldEntry = this.select(entry.uuid);

        try {
            this.openDb();
            // No row with this uuid means an insert; otherwise the existing row is overwritten by
            // its id, which is kept by putting it back into the values.
            if (oldEntry == null) {
                long ret = mDb.insert(TABLE_NAME, null, cv);
                if (ret < 0) {
                    this.closeDb();
                    throw new IOException("DB insert is failed");
                }
            } else {
                int theOldId = oldEntry.id;
                cv.put(COL_ID, theOldId);
                String whereClause = COL_ID +" = ?";
                String[] whereArgs = {String.valueOf(theOldId)};
                long ret = mDb.update(TABLE_NAME, cv, whereClause, whereArgs);
                if (ret < 0) {
                    this.closeDb();
                    throw new IOException("DB update is failed@" + theOldId);
                }
            }

            // Reached only after the insert or update ran, so closeDb commits here; any earlier
            // exit makes it roll back.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.closeDb();
        }
    }

    /**
     * Returns the entry whose uuid matches, or null when none does or the query throws; the UNIQUE
     * constraint allows at most one such row.
     */
    public synchronized MediaEditEntry select(String uuid) {
        MediaEditEntry ret;
        Cursor cursor = null;
        try {
            this.openDb();
            String selection = COL_UUID +" = ?";
            String[] selectionArgs = {uuid};
            cursor = mDb.query(TABLE_NAME, ALL_COLUMNS, selection, selectionArgs, null, null, null);
            boolean isData = cursor.moveToFirst();
            ret = isData ? cursorToEntity(cursor) : null;
            if(ret != null) {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            this.closeDb();
        }
        return null;
    }

    /**
     * Returns the entries of one media type, newest created_at first; SQLite sorts NULL lowest, so
     * rows without a date come last. If an exception occurs, the result is null rather than an
     * empty list.
     */
    public synchronized ArrayList<MediaEditEntry> query(MediaType mediaType) {
        Cursor cursor = null;
        try {
            this.openDb();
            String selection = COL_MEDIA_TYPE +" = ?";
            String[] selectionArgs = {String.valueOf(mediaType.getId())};
            String orderBy = COL_CREATED_AT + " DESC";
            cursor = mDb.query(TABLE_NAME, ALL_COLUMNS, selection, selectionArgs, null, null, orderBy);
            // getCount sizes the list up front; for a type with no rows the list is simply empty.
            ArrayList<MediaEditEntry> list = new ArrayList<>(cursor.getCount());
            MediaEditEntry entry;
            for (boolean isData = cursor.moveToFirst(); isData; isData = cursor.moveToNext()) {
                entry = cursorToEntity(cursor);
                if (entry != null) list.add(entry);
            }
            cursor.close();
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            this.closeDb();
        }
        return null;
    }

    /**
     * Holder for the three counts; as a non-static inner class, each instance needs the adapter
     * that builds it.
     */
    public class MediaEditEntryCounts {
        public final long allCount;
        public final long editedCount;
        public final long exportedCount;
        public MediaEditEntryCounts(long allCount, long editedCount, long exportedCount) {
            this.allCount = allCount;
            this.editedCount = editedCount;
            this.exportedCount = exportedCount;
        }
    }

    /**
     * Counts the rows of one media type in two disjoint groups, exported_file_path NULL and not
     * NULL, so their sum covers every row of that type; returns null if a query throws.
     */
    public synchronized MediaEditEntryCounts queryCount(MediaType mediaType) {
        try {
            this.openDb();
            long allCount = DatabaseUtils.queryNumEntries(
                    mDb,
                    TABLE_NAME,
                    COL_MEDIA_TYPE + " = ? and " + COL_EXPORTED_FILE_PATH +" is null",
                    new String[]{String.valueOf(mediaType.getId()) });
            long exportedCount = DatabaseUtils.queryNumEntries(
                    mDb,
                    TABLE_NAME,
                    COL_MEDIA_TYPE + " = ? and " + COL_EXPORTED_FILE_PATH +" is not null",
                    new String[]{String.valueOf(mediaType.getId()) });
            long editedCount = exportedCount + allCount;
            return new MediaEditEntryCounts(editedCount, allCount, exportedCount);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.closeDb();
        }
        return null;
    }

    private MediaEditEntry cursorToEntity(Cursor cursor) {
        // getColumnIndex finds each column only because it is in ALL_COLUMNS, and every column
        // read here is.
        int id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        String uuid = cursor.getString(cursor.getColumnIndex(COL_UUID));
        int mediaTypeId = cursor.getInt(cursor.getColumnIndex(COL_MEDIA_TYPE));
        long duration = cursor.getLong(cursor.getColumnIndex(COL_DURATION));
        String editDataInfo = cursor.getString(cursor.getColumnIndex(COL_EDIT_DATA));
        String exportedFilePath = cursor.getString(cursor.getColumnIndex(COL_EXPORTED_FILE_PATH));
        String origFilePath = cursor.getString(cursor.getColumnIndex(COL_ORIG_FILE_PATH));
        String noDecoFilePath = cursor.getString(cursor.getColumnIndex(COL_NO_DECO_FILE_PATH));
        String animationFilePath = cursor.getString(cursor.getColumnIndex(COL_ANIMATION_INFO_FILE_PATH));
        String musicFilePath = cursor.getString(cursor.getColumnIndex(COL_MUSIC_FILE_PATH));
        String thumbFilePath = cursor.getString(cursor.getColumnIndex(COL_THUMB_FILE_PATH));
        String animationPhotoThumbFilePath = cursor.getString(cursor.getColumnIndex(COL_ANIMATION_PHOTO_THUMB_PATH));
        long createdAtLong = cursor.getLong(cursor.getColumnIndex(COL_CREATED_AT));
        long updatedAtLong = cursor.getLong(cursor.getColumnIndex(COL_UPDATED_AT));
        String autoAnimationInfoFilePath = cursor.getString(cursor.getColumnIndex(COL_AUTO_ANIMATION_INFO_FILE_PATH));

        MediaEditEntry entity = new MediaEditEntry();
        entity.id = id;
        entity.uuid = uuid;
        // Maps the integer that save wrote through getId back to a MediaType.
        entity.mediaType = MediaType.getFromId(mediaTypeId);
        entity.duration = duration;

        // If parsing the stored text or setEditInfo throws, the exception is printed and editData
        // stays unset, while the rest of the entry is still returned.
        try {
            MediaEditEntryData mediaEditEntryData = new MediaEditEntryData();
            JSONObject json = new JSONObject(editDataInfo);
            mediaEditEntryData.setEditInfo(json, mContext);
            entity.editData = mediaEditEntryData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        entity.exportedFilePath = exportedFilePath;
        entity.origFilePath = origFilePath;
        entity.noDecoFilePath = noDecoFilePath;
        entity.animationInfoFilePath = animationFilePath;
        entity.musicFilePath = musicFilePath;
        entity.thumbFilePath = thumbFilePath;
        entity.animationPhotoThumbFilePath = animationPhotoThumbFilePath;
        entity.autoAnimationInfoFilePath = autoAnimationInfoFilePath;

        // A stored time of 0 or less leaves the date unset.
        if (createdAtLong > 0) entity.createdAt = new Date(createdAtLong);
        if (updatedAtLong > 0) entity.updatedAt = new Date(updatedAtLong);
        return entity;
    }

    /**
     * Looks the entry up first so that an unknown uuid reaches the caller as an IOException; the
     * deletion itself goes through the other overload.
     */
    public synchronized void delete(String uuid) throws IOException {
        MediaEditEntry entry = this.select(uuid);
        if (entry == null) throw new IOException("DB delete is failed@" + uuid);
        this.delete(entry);
    }

    /**
     * Deletes by uuid, not by id, so the entry only needs its uuid set; the id appears only in the
     * failure message.
     */
    public synchronized void delete(MediaEditEntry entry) throws IOException {
        try {
            this.openDb();
            long ret = mDb.delete(TABLE_NAME, COL_UUID +" = ?", new String[]{entry.uuid});
            if(ret <= 0) throw new IOException("DB delete is failed@" + entry.id);
            // Marked successful only after at least one row was removed, so closeDb commits the
            // deletion.
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.closeDb();
        }
    }

}
