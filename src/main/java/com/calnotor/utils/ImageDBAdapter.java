/*
 * Keeps pairs of an image path and its thumbnail path in one SQLite table, with each row keyed by
 * an autoincrement id and both path columns unique. One shared instance comes from getInstance,
 * and save, select and both delete methods are synchronized on it. Every operation opens the
 * writable database and begins a transaction through openDb, then ends it through closeDb in a
 * finally block, so a write is kept only when setTransactionSuccessful ran first. save and
 * delete(String, String) call select before writing, and select opens and closes the database on
 * its own, so each of those calls runs two separate transactions.
 */
package com.calnotor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class ImageDBAdapter {
	
	/**
	 * Created on the first getInstance call; the context given then is kept, and contexts passed
	 * on later calls are ignored.
	 */
	private static ImageDBAdapter mImageDBAdapter = null;
	private static final int DB_VERSION = 1;
	public static final String TABLE_NAME_THUMBNAIL = "thumbnail_image";
	public static final String COL_ID = "id";
	public static final String COL_IMAGE_FILEPATH = "image_filepath";
	public static final String COL_THUMB_FILEPATH = "thumb_filepath";
	private static final String[] ALL_COLUMNS  = {
		COL_ID,
		COL_IMAGE_FILEPATH,
		COL_THUMB_FILEPATH
	};

    private Context mContext;
	private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    public class Image {
		public int mId;
        public String mImageFilepath;
        public String mThumbFilepath;
    };

    public static ImageDBAdapter getInstance(Context context){
    	if(mImageDBAdapter==null){
    		mImageDBAdapter = new ImageDBAdapter(context);
    	}
    	return mImageDBAdapter;
    }
    
    private ImageDBAdapter(Context context) {
        mContext = context;
        // The table name doubles as the database file name.
        mDbHelper = new DatabaseHelper(mContext, TABLE_NAME_THUMBNAIL, DB_VERSION);
    }

    /**
     * Each call must be paired with closeDb, normally in a finally block, or the transaction stays
     * open.
     */
    private void openDb() {
        mDb = mDbHelper.getWritableDatabase();

        mDb.beginTransaction();
    }
    
    /**
     * endTransaction commits only if setTransactionSuccessful was called since openDb, and
     * otherwise rolls back; the helper is then closed, so the next openDb reopens the database.
     */
    private void closeDb() {
        mDb.endTransaction();
        mDbHelper.close();
    }

	/**
	 * save database with filepath and thumbpath.
	 * @param src_uri source file path
	 * @param thumb_uri thumbnail file path
	 */
    public synchronized void save(String src_uri, String thumb_uri) throws IOException {

		long code;
        ContentValues values = new ContentValues();
        values.put(COL_IMAGE_FILEPATH, src_uri);
        values.put(COL_THUMB_FILEPATH, thumb_uri);

		//Check pairs are already saved.
		Image image = select(src_uri, thumb_uri);

        // select looks up by thumbnail first and then by image path, so a row matching either path
        // is updated with both new paths. For example, with row (5, a.jpg, a_t.jpg), save("a.jpg",
        // "b_t.jpg") misses on b_t.jpg, hits id 5 on a.jpg, and row 5 becomes (a.jpg, b_t.jpg).
        if (image == null) {
            try {
                openDb();
                // insert returns -1 on failure, such as a conflict on a unique column; the
                // IOException skips setTransactionSuccessful, so closeDb rolls back.
                code = mDb.insert(TABLE_NAME_THUMBNAIL, null, values);
                if (code < 0) {
                    throw new IOException("DB insert is failed@" + src_uri + ", " + thumb_uri);
                }
                mDb.setTransactionSuccessful();
            } finally {
                closeDb();
            }
        } else {
            //If pairs are already saved in DB, update values of table.
            try {
                int idnum = image.mId;
                // The id is written back unchanged so the row keeps its key.
                values.put(COL_ID, idnum);
                String[] args = null;
                args = new String[]{
                        String.valueOf(idnum)
                };
                openDb();
                // The row is chosen by the id that select returned, not by either path.
                code = mDb.update(TABLE_NAME_THUMBNAIL, values, COL_ID + " = ?", args);
                if (code < 0) {
                    throw new IOException("DB update is failed@" + idnum);
                }
                mDb.setTransactionSuccessful();
            } finally {
                closeDb();
            }
        }
    }

	/**
	 * Select value from DB with filepath and thumpath
	 * @param image_uri source file path
	 * @param thumb_uri thumbnail file path
	 * @return Image match entry
	 */
    public synchronized Image select(String image_uri, String thumb_uri) {
    	// Declared outside the try so the finally block can close whichever cursor is still open.
    	Cursor cursor = null;
    	try {
            openDb();
            // The thumbnail path is tried first; a null thumbnail path skips straight to the
            // image-path lookup.
            if (thumb_uri != null) {
                String[] selAgrs = new String[]{
                        thumb_uri
                };
                cursor = mDb.query(TABLE_NAME_THUMBNAIL, ALL_COLUMNS, COL_THUMB_FILEPATH + " = ?", selAgrs, null, null, null);
                Image match = null;
                // Only the first row is read; the UNIQUE thumbnail column allows at most one match
                // for a non-null path.
                if (cursor.moveToFirst()) {
                    match = cursorToEntity(cursor);
                }
                if (match != null) {
                    return match;
                } else {
                    //if No matched data, try to search by original file name.
                    cursor.close();
                    // Cleared so the finally block does not close this cursor again when image_uri
                    // is null.
                    cursor = null;
                }
            }

            if (image_uri != null) {
                String[] selAgrs = new String[]{
                        image_uri
                };
                cursor = mDb.query(TABLE_NAME_THUMBNAIL, ALL_COLUMNS, COL_IMAGE_FILEPATH + " = ?", selAgrs, null, null, null);
                Image match = null;
                if (cursor.moveToFirst()) {
                    match = cursorToEntity(cursor);
                }
                if (match != null) {
                    return match;
                }
            }
            // Reached when neither lookup matches or when both paths are null.
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
            // The transaction is never marked successful here; since select changes no rows, the
            // rollback loses nothing.
            closeDb();
        }
    }

    /**
     * Reads the row the cursor is currently on, looking columns up by name, so the caller must
     * already have moved the cursor to a valid row.
     */
    private Image cursorToEntity(Cursor cursor){
    	 	int c_index;
        int id;
    	 	String image_filepath;
    	 	String thumb_filepath;
    	 	c_index = cursor.getColumnIndex(COL_ID);
        	id = cursor.getInt(c_index);
        c_index= cursor.getColumnIndex(COL_IMAGE_FILEPATH);
        	image_filepath = cursor.getString(c_index);
        c_index= cursor.getColumnIndex(COL_THUMB_FILEPATH);
        	thumb_filepath = cursor.getString(c_index);
        
    	Image image = new Image();
        	image.mId = id;
        	image.mImageFilepath = image_filepath;
        	image.mThumbFilepath = thumb_filepath;
        	return image;	
    }

	/**
	 * delete relative saved data
	 * @param image_uri remove source file path
	 * @param thumb_uri remove thumbnail file path
	 */
    public synchronized void delete(String image_uri, String thumb_uri) throws IOException {
        //First *Database* is selected.
        Image image = select(image_uri, thumb_uri);
        // No row matches either path, so nothing is deleted.
        if (image == null) {
            throw new IOException("DB delete is failed@" + image_uri + ", " + thumb_uri);
        }
        delete(image);
    }

	/**
	 * delete relative saved data
	 * @param delete_image image will be removed
	 */
    public synchronized void delete(Image delete_image) throws IOException {
        int code;

        try {
            openDb();
            int id = delete_image.mId;
            // Matches by id only; the returned count is the number of rows removed.
            code = mDb.delete(TABLE_NAME_THUMBNAIL, COL_ID + " = '" + id + "'", null);
            // When zero rows are removed, the exception is thrown before the commit mark, so
            // closeDb rolls back.
            if (code > 0) {
                mDb.setTransactionSuccessful();
            } else {
                throw new IOException("DB delete is failed@" + id);
            }
        } finally {
            closeDb();
        }
    }
    
    
    
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	/**
    	 * Both path columns are UNIQUE, so inserting a path already stored in another row fails.
    	 */
    	private static final String CREATE_NEW_TABLE = "CREATE TABLE " + TABLE_NAME_THUMBNAIL + " ("
																	    + COL_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
																	    + COL_IMAGE_FILEPATH + " TEXT UNIQUE, "
																	    + COL_THUMB_FILEPATH + " TEXT UNIQUE"
                                                                    + ")";

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_NEW_TABLE);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
