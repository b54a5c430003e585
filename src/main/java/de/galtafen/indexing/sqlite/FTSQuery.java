/*
 * Runs an FTS4 MATCH query on the content column and maps each row to a SearchResult. The database
 * is opened through SharedDatabase and closed after each query.
 */
package de.galtafen.indexing.sqlite;

import android.database.Cursor;

import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.Query;
import de.galtafen.indexing.SearchResult;
import de.galtafen.parsing.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FTSQuery implements Query {

    @Override
    public List<SearchResult> query(String input, IndexSettings indexSettings) {
        return query(input);
    }

    @Override
	public List<SearchResult> query(String input) {
        StringBuilder query = new StringBuilder();
        // The statement selects the filename, author and title columns in that order, so the
        // cursor's column indices 0, 1 and 2 depend on this order. MATCH applies only to the
        // content column.
        query.append("SELECT").append(" ").
                append(DatabaseHelper.FILENAME_COLUMN).append(", ").append(DatabaseHelper.AUTHOR_COLUMN).append(", ").append(DatabaseHelper.TITLE_COLUMN).
                append(" ").append("FROM ").append(DatabaseHelper.DATABASE_NAME).append(" ")
                .append("WHERE").append(" ").append(DatabaseHelper.CONTENT_COLUMN).append(" ").append("MATCH ?");
        Cursor result = null;
        List<SearchResult> searchResults = new ArrayList<SearchResult>();
        // Malformed MATCH syntax throws, so the cursor and the database are closed in finally.
        try {
            // The input is bound as a parameter, so quotes in it cannot change the statement,
            // though FTS operators in it still take effect.
            result = SharedDatabase.getInstance().openDatabase().rawQuery(query.toString(),
                    new String[]{input});
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // never runs and the list stays empty.
            result.moveToFirst();
            while (!result.isAfterLast()) {
                File file = new File(result.getString(0));
                String author = result.getString(1);
                String title = result.getString(2);
                SearchResult sr = new SearchResult(file, new Metadata(author, title));
                searchResults.add(sr);
                result.moveToNext();
            }
        } finally {
            if (result != null) {
                result.close();
            }
            SharedDatabase.getInstance().closeDatabase();
        }
        return searchResults;
    }
}
