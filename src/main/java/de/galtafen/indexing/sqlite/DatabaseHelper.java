/*
 * Creates and opens the SQLite database that holds an FTS4 full-text table, and reports the size
 * of its file. FTSIndexer and FTSQuery build their SQL from the column names declared here.
 */
package de.galtafen.indexing.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Used both as the database file name and as the table name.
	 */
	public static final String DATABASE_NAME = "documents";
	private static final int DATABASE_VERSION = 1;

	public static final String FILENAME_COLUMN = "filename";
	public static final String CONTENT_COLUMN = "content";
	public static final String AUTHOR_COLUMN = "author";
	public static final String TITLE_COLUMN = "title";

	private Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create virtual table
		StringBuilder query = new StringBuilder();
		// FTS4 columns carry no types. Every column is full-text indexed, and MATCH can target any
		// single one.
		query.append("CREATE").append(" ").append("VIRTUAL")
				.append(" ").append("TABLE").append(" ")
				.append(DATABASE_NAME).append(" ").append("USING")
				.append(" ").append("fts4(")
				.append(FILENAME_COLUMN).append(", ")
				.append(CONTENT_COLUMN).append(", ")
				.append(AUTHOR_COLUMN).append(", ")
				.append(TITLE_COLUMN).append(");");
		// SQLiteOpenHelper runs onCreate once, when the database file is first created.
		db.execSQL(query.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when DATABASE_VERSION is raised above the stored version.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
	}

	public long getDatabaseSize() {
		// Gives the database file's length in bytes, taken from the path that the context resolves
		// for DATABASE_NAME.
		return context.getDatabasePath(DATABASE_NAME).length();
	}
}
