/*
 * Stores each parsed document as one row in the FTS4 table through the shared database. Stop words
 * are removed in Java before storing, unlike the Lucene path, which uses an analyzer.
 */
package de.galtafen.indexing.sqlite;

import android.content.ContentValues;

import de.galtafen.analyzing.GermanStopWordsRemover;
import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.Indexer;
import de.galtafen.indexing.IndexingException;
import de.galtafen.parsing.ParsingResult;

public class FTSIndexer implements Indexer {

	@Override
	public void index(ParsingResult parsingResult) throws IndexingException {
		index(parsingResult, null);
	}

	@Override
	public void index(ParsingResult parsingResult, IndexSettings settings)
		throws IndexingException {

		// With default settings, the text is stored unchanged.
		if (settings == null) {
			settings = IndexSettings.build();
		}

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.FILENAME_COLUMN, parsingResult.getFilepath());
        if (settings.isRemovingStoppwords()) {
            GermanStopWordsRemover stopWordsRemover = new GermanStopWordsRemover();
            // The stored content is the filtered text, so removed words cannot be matched later.
            values.put(DatabaseHelper.CONTENT_COLUMN, stopWordsRemover.removeStopWords(parsingResult.getText()));
        } else {
            values.put(DatabaseHelper.CONTENT_COLUMN, parsingResult.getText());
        }
        // With no metadata, author and title are left out of the values, so those columns are NULL
        // in the row.
        if (parsingResult.getMetadata() != null) {
            values.put(DatabaseHelper.AUTHOR_COLUMN, parsingResult.getMetadata().getAuthor());
            values.put(DatabaseHelper.TITLE_COLUMN, parsingResult.getMetadata().getTitle());
        }
        // Every openDatabase call is paired with a closeDatabase call once the insert is done.
        SharedDatabase.getInstance().openDatabase()
                .insert(DatabaseHelper.DATABASE_NAME, null, values);
        SharedDatabase.getInstance().closeDatabase();
    }

	@Override
	public long getCurrentIndexSize() {
		// Delegates to SharedDatabase, which uses the database file's size rather than a row
		// count.
		return SharedDatabase.getInstance().getDatabaseSize();
	}
}
