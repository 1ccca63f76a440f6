package org.talleria.nirnay.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This is an adapter class to adapt the Nirnay Database
 * Used to define the database-schema-specific operations
 * 
 */
public final class CalendarDbAdapter {

	/**
	 * Both fields are null until open(). Callers close the connection through dbHelper when done.
	 */
	public DatabaseHelper dbHelper;

	public SQLiteDatabase database;
	private final Context context;

	/**
	 * constructor, will set the application context for using it by all methods
	 * @param context , initial context
	 */
	public CalendarDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Adds one row to tblabout and returns its row id, or -1 on error.
	 */
	public final long insertAboutUs(String aboutUs) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("aboutus", aboutUs);
		return database.insert("tblabout", null, initialValues);
	}

	/**
	 * Calls DB method with parameters for individual columns needs to be saved.
	 * 
	 * @param yearParam
	 * @param changeutc
	 * @param cydata
	 * @return row ID of the inserted row, or -1 on error
	 */
	public final long insertCalData(String yearParam, String changeutc,
			String cydata) {

		// putting the values to insert;
		ContentValues initialValues = new ContentValues();
		initialValues.put("year", yearParam);
		initialValues.put("changeutc", changeutc);
		initialValues.put("cydata", cydata);
		return database.insert("jsoncaldata", null, initialValues);
	}

	/**
	 * Gets the ID of the calendar-year-row from DB
	 * 
	 * @param yearParam
	 * @param changeUtc
	 * @return _id of the last matching row or empty value
	 */
	public final String getCalDataId(String yearParam, String changeUtc) {
		Cursor mCursor;
		// Several rows may match. The loop keeps the _id of the last one and returns "" when none
		// match.
		mCursor = database.query(true, "jsoncaldata", new String[] {
				"_id", "year", "changeutc" }, "year=? AND changeutc=?",
				new String[] { yearParam, changeUtc }, null,
				null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		String cydata = "";
		int z = mCursor.getColumnIndex("_id");

		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			cydata = mCursor.getString(z);
			mCursor.moveToNext();
		}
		mCursor.close();
		return cydata;
	}

	/**
	 * Opens the connection to database
	 * @return CalendarDbAdapter
	 */
	public final CalendarDbAdapter open() {
		// Must be called before any other method. Each call creates a new helper.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public final boolean deleteAboutUs() {
		// Clears every row of tblabout. Returns true only if at least one row was removed.
		return database.delete("tblabout", null, null) > 0;
	}

	/**
	 * Will delete the table row containing the needed year.
	 * 
	 * @param year
	 * @return true if any row was deleted
	 */
	public final boolean deleteCalDataByYear(String year) {
		return database.delete("jsoncaldata", "year=?",
				new String[] { year }) > 0;
	}

	public final int getMinYear() {
		// year is a text column, so MIN and MAX compare strings. This agrees with numeric order
		// only while all stored years have the same number of digits.
		Cursor cursor = database
				.rawQuery("SELECT MIN(year) as minyear from jsoncaldata", null);
		if (cursor != null) {
			cursor.moveToFirst();
			int minYear = cursor.getInt(cursor.getColumnIndex("minyear"));
			cursor.close();
			return minYear;
		}
		return 1;
	}

	/**
	 * Gets the calendar data of the given year
	 * 
	 * @return cydata of the last matching row or empty value
	 */
	public final String getCalDataByYear(String yearParam) {

		Cursor mCursor;

		// Keeps cydata of the last matching row and returns "" when the year is absent.
		mCursor = database.query(true, "jsoncaldata", new String[] { "_id",
				"year", "changeutc", "cydata" }, "year=?",
				new String[] { yearParam }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		String cydata = "";
		int z = mCursor.getColumnIndex("cydata");

		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			cydata = mCursor.getString(z);
			mCursor.moveToNext();
		}
		mCursor.close();
		return cydata;
	}

	public final int getMaxYear() {
		Cursor cursor = database
				.rawQuery("SELECT MAX(year) as maxyear from jsoncaldata", null);
		if (cursor != null) {
			cursor.moveToFirst();
			int maxYear = cursor.getInt(cursor.getColumnIndex("maxyear"));
			cursor.close();
			return maxYear;
		}
		return 1;
	}

	/**
	 * Database helper function to create the database object.
	 * 
	 */
	public static final class DatabaseHelper extends SQLiteOpenHelper {

		private static final String TBL_CALDATA_JSON = "create table jsoncaldata (_id integer primary key autoincrement, year text not null, changeutc text not null, cydata text not null);";

		private static final String TBL_ABOUTUS = "create table tblabout (_id integer primary key autoincrement,aboutus text not null);";

		private static final String DATABASE_NAME = "calendardb";
		/**
		 * Raising this number runs onUpgrade on existing installs, which drops both tables and
		 * loses all stored data.
		 */
		private static final int DATABASE_VERSION = 2;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {

			db.execSQL(TBL_CALDATA_JSON);
			db.execSQL(TBL_ABOUTUS);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w("DbAdapterCalendarData", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Tables are dropped before onCreate runs so that its create table statements do not
			// fail on tables that already exist.
			db.execSQL("DROP TABLE IF EXISTS jsoncaldata");
			db.execSQL("DROP TABLE IF EXISTS tblabout");
			onCreate(db);
		}
	}

}
