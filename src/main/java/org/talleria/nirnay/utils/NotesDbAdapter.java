package org.talleria.nirnay.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Wraps the "notes" table of the "calendardata" database. Call open() before any query, because
 * database is assigned only there.
 */
public final class NotesDbAdapter {
	
	private static final String DATABASE_TABLE="notes";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops and recreates the table, so
	 * all saved notes are lost.
	 */
	private static final int DATABASE_VERSION =2;
	
	/**
	 * Opens the database for writing.
	 * @return this adapter
	 */
	public final NotesDbAdapter open(){
		dbHelper=new DatabaseHelper(context);
		database=dbHelper.getWritableDatabase();
		return this;
	}
	
	
	/**
	 * Returns the bodies of all notes with the given title, each followed by a line break.
	 * @param date2 date selected by the user from calendar
	 * @return bodies
	 */
public final String getBodiesByTitle(final String date2) {
	String bodies = "";
	// Notes are matched by exact title, and the title holds the selected date string.
	final Cursor cursor = database.query(true, DATABASE_TABLE, new String[] { "_id", "title", "body" }, "title=?",
			new String[] { date2 }, null, null, null, null);
	if (cursor != null) {
		cursor.moveToFirst();
	}

	final int colIndex = cursor.getColumnIndex("body");
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		// Every body gets a trailing newline, including the last one. If no note matches, the
		// result is "".
		bodies = bodies + cursor.getString(colIndex) + "\n";
		cursor.moveToNext();
	}
	cursor.close();
	return bodies;
	
}

public SQLiteDatabase database;
private final Context context;
public DatabaseHelper dbHelper;


/**
 * @param context context needed for db access
 */
public NotesDbAdapter(Context context) {
	this.context = context;
}




/**
 * Returns the ID of the last note with the given title.
 * @param date2 date selected for favorite by user.
 * @return id of the note, or an empty string if there is none.
 */
public final String getIdByTitle(final String date2) {

	String id = "";
	final Cursor cursor = database.query(true, DATABASE_TABLE, new String[] { "_id", "title", "body" }, "title=?",
			new String[] { date2 }, null, null, null, null);
	if (cursor != null) {
		cursor.moveToFirst();
	}

	final int colIndex = cursor.getColumnIndex("_id");
	cursor.moveToFirst();
	// id is overwritten on each row, so the last row in cursor order wins. With no orderBy, that
	// order is whatever SQLite returns.
	while (!cursor.isAfterLast()) {
		
		id = cursor.getString(colIndex);
		cursor.moveToNext();
	}
	cursor.close();
	return id;
	
}

public static final class DatabaseHelper extends SQLiteOpenHelper {

	DatabaseHelper(final Context context) {
		super(context, "calendardata", null, DATABASE_VERSION);
	}

	
	
	@Override
	public final void onCreate(final SQLiteDatabase db) {

		db.execSQL("create table notes (_id integer primary key autoincrement, "
				+ "title text not null, body text not null);");
	}
	
	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Log.w("NotesDbAdapter", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The table is dropped first because the create statement has no IF NOT EXISTS and would
        // fail on an existing table.
        db.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(db);
    }

}

}
