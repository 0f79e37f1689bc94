package com.belvilio.android.printphotos.dbadapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the album address and password of the print service account, kept as a single row.
 */
public class SettingDbAdapter {
	/**
	 * These keys are also the column names of the settings table.
	 */
	public static final String KEY_ALBUM = "album";
	public static final String KEY_PASSWORD = "password";

	/**
	 * Shares the database "belvilio" with ThumbnailDbAdapter. This adapter opens it first, so its
	 * onCreate creates the thumbnails table as well.
	 */
	private static final String DATABASE_NAME = "belvilio";
	private static final String DATABASE_TABLE = "settings";
	/**
	 * onUpgrade does nothing, so a schema change needs both a higher version and upgrade code.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE =
		"create table settings (_id integer primary key autoincrement, "
        + "album text not null, " + "password text not null);";

	/**
	 * Database helper
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(ThumbnailDbAdapter.DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// We are at version 1 so no need to do anything
		}
	}

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mContext;

	public SettingDbAdapter(Context ctx) {
		this.mContext = ctx;
	}

	public SettingDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		// On the first open, this creates the database file and runs onCreate, which creates both
		// tables.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * @return rowId or -1 if failed
	 */
	public long createSetting(String album, String password) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ALBUM, album);
		initialValues.put(KEY_PASSWORD, password);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteSettings() {
		// Returns false when the table was already empty.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	/**
	 * The returned cursor is moved to its first row; callers check getCount before reading.
	 */
	public Cursor fetchSettings() throws SQLException {
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ALBUM, KEY_PASSWORD },
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
}
