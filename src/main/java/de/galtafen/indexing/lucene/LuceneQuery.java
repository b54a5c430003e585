/*
 * Runs a Lucene query against the directory from IndexSettings and maps every hit to a
 * SearchResult. The steps are: open the directory and reader, parse the input against the content
 * field, search, read the stored fields of each hit, then close the reader and directory.
 */
package de.galtafen.indexing.lucene;

import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.Query;
import de.galtafen.indexing.SearchResult;
import de.galtafen.parsing.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.IOUtils;
import org.apache.lucene.util.Version;

public class LuceneQuery implements Query {

	@Override
	public List<SearchResult> query(String input) {
		throw new AssertionError("Lucene query needs proper directory settings.");
	}

	@Override
	public List<SearchResult> query(String input, IndexSettings indexSettings) {

		IndexSearcher searcher = null;
		IndexReader reader;
		FSDirectory index;
		try {
			index = FSDirectory.open(indexSettings .getIndexDirectory());
			reader = DirectoryReader.open(index);
			searcher = new IndexSearcher(reader);
		} catch (IOException e) {
			e.printStackTrace();
			// No index could be opened there, e.g. none was built yet, so nothing is found.
			return new ArrayList<SearchResult>();
		}

		// This analyzer always uses the default German stop set, whatever the settings say.
		// Unprefixed terms search LuceneIndexer.CONTENT_FIELD, so "Vertrag AND Miete" needs both
		// words in the content.
		Analyzer analyzer = new GermanAnalyzer(Version.LUCENE_47);
		QueryParser parser = new QueryParser(Version.LUCENE_47, LuceneIndexer.CONTENT_FIELD, analyzer);
		org.apache.lucene.search.Query query = null;
		try {
			query = parser.parse(input);
		} catch (ParseException e) {
			e.printStackTrace();
			// The reader and directory are closed before rethrowing, because this path leaves the
			// method early. Syntax errors reach the caller as IllegalArgumentException.
			IOUtils.closeWhileHandlingException(reader, index);
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		TopDocs results = null;
		try {
			// Integer.MAX_VALUE asks for every hit, ordered by score.
			results = searcher.search(query, Integer.MAX_VALUE);
		} catch (IOException e) {
			e.printStackTrace();
		}

		List<SearchResult> searchResults = new ArrayList<SearchResult>();
		for(ScoreDoc scoreDoc: results.scoreDocs) {
			Document doc = null;
			try {
				doc = searcher.doc(scoreDoc.doc);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Only stored fields can be read back, so path, author and title are available but
			// content is not.
			String filepath = doc.get(LuceneIndexer.PATH_FIELD);

			File file = new File(filepath);
			String author = doc.get(LuceneIndexer.AUTHOR_FIELD);
			String title = doc.get(LuceneIndexer.TITLE_FIELD);
			SearchResult sr = new SearchResult(file, new Metadata(author, title));
			searchResults.add(sr);
		}
		// Closing waits until here, because searcher.doc reads through the reader in the loop
		// above.
		IOUtils.closeWhileHandlingException(reader, index);
		return searchResults;
	}
}
