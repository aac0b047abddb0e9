/*
 * Stores pairs of video file path and thumbnail file path in a one-table SQLite database, reached
 * through a single shared instance. Every public operation opens the writable database and begins
 * a transaction through openDb, and closeDb ends the transaction and closes the helper, so nothing
 * stays open between calls. save looks up any existing row with select before opening its own
 * transaction, then inserts or updates. Deleting by paths also finds the row through select first.
 * The public methods are synchronized on the instance, so their open and close pairs do not
 * interleave.
 */
package com.pelvilia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class VideoDBAdapter {

    public static final String TABLE_NAME_THUMBNAIL = "thumbnail_video";
    public static final String COL_ID = "id";
    public static final String COL_VIDEO_FILEPATH = "video_filepath";
    public static final String COL_THUMB_FILEPATH = "thumb_filepath";
    private static final int DB_VERSION = 1;
    private static final String[] ALL_COLUMNS = {
            COL_ID,
            COL_VIDEO_FILEPATH,
            COL_THUMB_FILEPATH,
    };

    private DatabaseHelper mDbHelper;
    private Context mContext;
    private SQLiteDatabase mDb;

    private static VideoDBAdapter mVideoDBAdapter;

    /**
     * The first Context passed is kept in a static field, and later arguments are ignored.
     */
    public static VideoDBAdapter getInstance(Context context) {
        if (mVideoDBAdapter == null) {
            mVideoDBAdapter = new VideoDBAdapter(context);
        }
        return mVideoDBAdapter;
    }

    private VideoDBAdapter(Context context) {
        mContext = context;
        // The table name doubles as the database name, so the database file is also called
        // thumbnail_video.
        mDbHelper = new DatabaseHelper(mContext, TABLE_NAME_THUMBNAIL, DB_VERSION);
    }

    /**
     * Open DB, begin Transaction.
     */
    private void openDb() {
        // Reopened on each call because closeDb closes the helper.
        mDb = mDbHelper.getWritableDatabase();
        mDb.beginTransaction();
    }

    /**
     * Close DB, end Transaction.
     */
    private void closeDb() {
        // Commits only if setTransactionSuccessful ran. When an exception skips that call, the
        // changes are rolled back.
        mDb.endTransaction();
        mDbHelper.close();
    }

    public synchronized void save(String videoFilepath, String thumbFilepath) throws IOException {

        ContentValues cv = new ContentValues();
        cv.put(COL_VIDEO_FILEPATH, videoFilepath);
        cv.put(COL_THUMB_FILEPATH, thumbFilepath);

        // select opens and closes the database itself, so the lookup runs before this method's
        // transaction starts.
        Video video = select(videoFilepath, thumbFilepath);
        try {
            openDb();

            if (video == null) {
                // insert returns -1 on failure, which becomes an IOException and skips the commit.
                if (mDb.insert(TABLE_NAME_THUMBNAIL, null, cv) < 0) {
                    throw new IOException("DB insert is failed@" + videoFilepath + ", " + thumbFilepath);
                }
            } else {
                // Updates by id, so a row found by thumbnail path gets its video path replaced,
                // and the reverse. Saving (v2, t1) over the row (v1, t1) leaves the single row
                // (v2, t1).
                int id = video.mId;
                cv.put(COL_ID, id);

                String whereClause = COL_ID + " = ?";
                String[] whereArgs = {
                        String.valueOf(id),
                };

                if (mDb.update(
                        TABLE_NAME_THUMBNAIL,
                        cv,
                        whereClause,
                        whereArgs) < 0) {
                    throw new IOException("DB update is failed@" + id);
                }
            }
            mDb.setTransactionSuccessful();
        } finally {
            closeDb();
        }
    }

    /**
     * Select thumb file.
     *
     * @param videoFilepath
     * @param thumbFilepath
     * @return Return instance of Video, Return null if not found data.
     */
    public synchronized Video select(String videoFilepath, String thumbFilepath) {

        Cursor cursor = null;
        try {
            openDb();
            // サムネイルファイル名が指定されている場合、それをキーにDBから検索
            Video data1 = null;

            // The thumbnail path is tried first, and the video path is searched only if the
            // thumbnail path is null or unmatched. Both columns are UNIQUE, so each query matches
            // at most one row. With both paths null, the result is null.
            if (thumbFilepath != null) {
                String selection1 = COL_THUMB_FILEPATH + " = ?";
                String[] selectionArgs1 = {
                        thumbFilepath,
                };
                cursor = mDb.query(
                        TABLE_NAME_THUMBNAIL,
                        ALL_COLUMNS,
                        selection1,
                        selectionArgs1,
                        null,
                        null,
                        null);

                if (cursor.moveToFirst()) {
                    //1件目を返す
                    data1 = cursorToEntity(cursor);
                }
                //データが見つかった場合はそれを返す
                if (data1 != null) {
                    cursor.close();
                    return data1;
                }
            }
            if (videoFilepath != null) {
                //ここを通る場合は動画ファイル名が指定されている場合
                String selection2 = COL_VIDEO_FILEPATH + " = ?";
                String[] selectionArgs2 = {
                        videoFilepath,
                };
                if (cursor != null) {
                    cursor.close();
                }
                cursor = mDb.query(
                        TABLE_NAME_THUMBNAIL,
                        ALL_COLUMNS,
                        selection2,
                        selectionArgs2,
                        null,
                        null,
                        null);

                Video data2 = null;
                if (cursor.moveToFirst()) {
                    //1件目を返す
                    data2 = cursorToEntity(cursor);
                }
                //データが見つかった場合はそれを返す
                if (data2 != null) {
                    cursor.close();
                    return data2;
                }
            }

            //ここを通る場合はマッチングするデータが存在しなかった場合
            return null;

        } finally {
            if (cursor != null) {
                cursor.close();
            }

            closeDb();
        }
    }

    /**
     * カーソルからデータを抽出
     *
     * @param cursor
     * @return Returns video data.
     */
    private Video cursorToEntity(Cursor cursor) {
        // Columns are looked up by name, so the order of ALL_COLUMNS does not matter.
        int idIndex = cursor.getColumnIndex(COL_ID);
        int id = cursor.getInt(idIndex);

        int videoFilepathIndex = cursor.getColumnIndex(COL_VIDEO_FILEPATH);
        String videoFilepath = cursor.getString(videoFilepathIndex);

        int thumbFilepathIndex = cursor.getColumnIndex(COL_THUMB_FILEPATH);
        String thumbFilepath = cursor.getString(thumbFilepathIndex);

        Video entity = new Video();
        entity.mId = id;
        entity.mVideoFilepath = videoFilepath;
        entity.mThumbFilepath = thumbFilepath;
        return entity;
    }

    /**
     * Delete db record.
     *
     * @param videoFilepath
     * @param thumbFilepath
     * @throws IOException
     */
    public synchronized void delete(String videoFilepath, String thumbFilepath) throws IOException {
        // Throws when neither path matches a row. The lookup and the delete run in separate
        // transactions.
        Video video = select(videoFilepath, thumbFilepath);
        if (video == null) {
            throw new IOException("DB delete is failed@" + videoFilepath + ", " + thumbFilepath);
        }

        delete(video);
    }

    /**
     * Delete db record.
     *
     * @param video
     * @throws IOException
     */
    public synchronized void delete(Video video) throws IOException {
        try {
            openDb();

            int rowId = video.mId;
            // Deleting zero rows counts as an error, so deleting a record that is already gone
            // throws before the commit.
            if (mDb.delete(TABLE_NAME_THUMBNAIL, COL_ID + " = '" + rowId + "'", null)
                    <= 0) {
                throw new IOException("DB delete is failed@" + rowId);
            }
            mDb.setTransactionSuccessful();
        } finally {
            closeDb();
        }
    }

    /**
     * Video data.
     */
    public class Video {
        public int mId;
        public String mVideoFilepath;
        public String mThumbFilepath;
    }

    /**
     * Helper class to access Table.
     * Called only from the DbAdapter.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * SQLite assigns the id. Both path columns are UNIQUE, so one path cannot appear in two
         * rows.
         */
        private static final String CREATE_NEW_TABLE = "CREATE TABLE " + TABLE_NAME_THUMBNAIL + " ("
                + COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + COL_VIDEO_FILEPATH + " TEXT UNIQUE, "
                + COL_THUMB_FILEPATH + " TEXT UNIQUE"
                + ")";

        public DatabaseHelper(Context context, String name, int dbVersion) {
            super(context, name, null, dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_NEW_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
