package com.belvilio.android.printphotos.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Thumbnail cache keyed by picture URI, one blob per URI, held as a single process-wide instance.
 */
public class ThumbnailDbAdapter {
	public static final String KEY_URI = "uri";
	public static final String KEY_THUMBNAIL = "thumbnail";

	/**
	 * Shares the database name "belvilio" with SettingDbAdapter, whose onCreate creates this table
	 * too, since onCreate only runs for the helper that creates the file.
	 */
	private static final String DATABASE_NAME = "belvilio";
	private static final String DATABASE_TABLE = "thumbnails";
	private static final int DATABASE_VERSION = 1;

	static final String DATABASE_CREATE =
		"create table thumbnails ( "
        + "uri text primary key, " + "thumbnail blob not null);";

	/**
	 * Database helper
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called when SQLite is asked to create a new db.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		/**
		 * Called when SQLite detects the version number is different than existing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// We are at version 1 so no need to do anything
		}
	}

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mContext;
	
	private static ThumbnailDbAdapter INSTANCE;

	
	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	private ThumbnailDbAdapter(Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * The first caller's context is kept for the life of the process; later contexts are ignored.
	 * Not synchronized, so concurrent first calls can create two instances.
	 */
	public static ThumbnailDbAdapter getInstance(Context ctx){
		if (INSTANCE == null){
			INSTANCE = new ThumbnailDbAdapter(ctx);
		}
		
		return INSTANCE;
	}
	/**
	 * Open the thumbnail db. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public ThumbnailDbAdapter open() throws SQLException {
		// Each open() makes a new helper; close() only closes the most recent one.
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Create a new thumbnail for the given uri. If the thumbnail is
	 * successfully created return the new rowId, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @param uri
	 *            the uri of the picture
	 * @param thumbnail
	 *            the thumbnail image data
	 * @return rowId or -1 if failed
	 */
	public synchronized long createThumbnail(String uri, byte[] thumbnail) {
		// insert returns -1 on conflict, and any thrown exception is swallowed, so a duplicate URI
		// or a missing table both yield -1.
		long rowId = -1;
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_URI, uri);
		initialValues.put(KEY_THUMBNAIL, thumbnail);
		try{
			rowId = mDb.insert(DATABASE_TABLE, null, initialValues);
		} catch (Exception ex){
			// Couldn't insert
		}
		return rowId;
	}

	/**
	 * Delete the thumbnail with the given uri
	 * 
	 * @param uri
	 *            uri of thumbnail to delete
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteThumbnail(String uri) {
		return mDb.delete(DATABASE_TABLE, KEY_URI + "= ?", new String[] { String.valueOf(uri) }) > 0;
	}
	
	/**
	 * Delete all thumbnails in the database
	 * 
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteThumbnails() {
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * Update the thumbnail stored for the given uri.
	 * 
	 * @param uri
	 *            uri of thumbnail to update
	 * @param thumbnail
	 *            the new thumbnail image data
	 * @return true if the thumbnail was successfully updated, false otherwise
	 */
	public synchronized boolean updateThumbnail(String uri, byte[] thumbnail) {
		ContentValues args = new ContentValues();
		args.put(KEY_URI, uri);
		args.put(KEY_THUMBNAIL, thumbnail);
		// Also writes the key column, which leaves it unchanged since the row is matched on the
		// same URI.
		return mDb.update(DATABASE_TABLE, args, KEY_URI + "= ?", new String[] { String.valueOf(uri) }) > 0;
	}

	/**
	 * The returned cursor is moved to its first row; with no match it is empty and the caller must
	 * check getCount before reading.
	 */
	public Cursor fetchThumbnail(String uri) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_URI,
				KEY_THUMBNAIL }, KEY_URI + "= ?", new String[] { String.valueOf(uri) }, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchThumbnails() throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_URI,
				KEY_THUMBNAIL }, null, null, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
}
