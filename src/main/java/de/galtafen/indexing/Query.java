/*
 * Searches an index with an input string, optionally with settings.
 */
package de.galtafen.indexing;

import java.util.List;

public interface Query {

	List<SearchResult> query(String input, IndexSettings indexSettings);
	List<SearchResult> query(String input);
}
