package de.galtafen.indexing.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * The one database of the FTS index, shared by all indexers and queries of the process. Each
 * openDatabase is paired with a closeDatabase; the last close really closes the database.
 */
public class SharedDatabase {

	private static SharedDatabase instance;

	private final DatabaseHelper databaseHelper;
	private SQLiteDatabase database;
	private int openCounter;

	private SharedDatabase(DatabaseHelper databaseHelper) {
		this.databaseHelper = databaseHelper;
	}

	/**
	 * Called once at start, before any indexer or query uses the database.
	 */
	public static synchronized void initializeInstance(DatabaseHelper databaseHelper) {
		instance = new SharedDatabase(databaseHelper);
	}

	public static synchronized SharedDatabase getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		openCounter++;
		if (openCounter == 1) {
			database = databaseHelper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		openCounter--;
		if (openCounter == 0) {
			database.close();
		}
	}

	public long getDatabaseSize() {
		return databaseHelper.getDatabaseSize();
	}
}
