/*
 * Adds one parsed document to a search index and reports the index size.
 */
package de.galtafen.indexing;

import de.galtafen.parsing.ParsingResult;

public interface Indexer {

	void index(ParsingResult parsingResult, IndexSettings settings) throws IndexingException;
	/**
	 * The Lucene and SQLite implementations treat this as passing null settings, which means
	 * defaults.
	 */
	void index(ParsingResult parsingResult) throws IndexingException;
	long getCurrentIndexSize();
}
