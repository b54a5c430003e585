/*
 * Writes one parsed document per call into a Lucene index in the configured directory. It opens
 * the directory and a writer, adds a document, then closes both. LuceneQuery reads the field names
 * declared here, so the two must stay in step.
 */
package de.galtafen.indexing.lucene;

import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.Indexer;
import de.galtafen.indexing.IndexingException;
import de.galtafen.parsing.ParsingResult;

import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndexer implements Indexer {

	/**
	 * Content is indexed only, while path, author and title are also stored, so LuceneQuery can
	 * rebuild a SearchResult from them.
	 */
	public static final String CONTENT_FIELD = "content";
	public static final String PATH_FIELD = "filepath";
	public static final String AUTHOR_FIELD = "author";
	public static final String TITLE_FIELD = "title";

	@Override
	public void index(ParsingResult parsingResult) throws IndexingException {
		index(parsingResult, null);
	}

	@Override
	public void index(ParsingResult parsingResult, IndexSettings settings)
			throws IndexingException {

		// Null settings become defaults, so stop words are kept.
		if (settings == null) {
			settings = IndexSettings.build();
		}

		Analyzer analyzer;
		// The one-argument GermanAnalyzer uses its built-in German stop set. Passing the empty set
		// keeps every word, so stop words stay searchable.
		if (settings.isRemovingStoppwords()) {
			analyzer = new GermanAnalyzer(Version.LUCENE_47);
		} else {
			analyzer = new GermanAnalyzer(Version.LUCENE_47, CharArraySet.EMPTY_SET);
		}
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_47, analyzer);

		FSDirectory index;
		IndexWriter writer;
		try {
			// Any failure while opening is turned into IndexingException. Without a close here,
			// nothing is left open when the directory open fails.
			index = FSDirectory.open(settings.getIndexDirectory());
			writer = new IndexWriter(index, config);
		} catch (Exception e1) {
			throw new IndexingException();
		}

		Document doc = new Document();
		// Store.NO indexes the text without keeping a copy, which keeps the index smaller. The
		// full text can never be read back.
		doc.add(new TextField(CONTENT_FIELD, parsingResult.getText(), Field.Store.NO));
		doc.add(new TextField(PATH_FIELD, parsingResult.getFilepath(), Field.Store.YES));
		doc.add(new TextField(AUTHOR_FIELD, parsingResult.getMetadata().getAuthor(), Field.Store.YES));
		doc.add(new TextField(TITLE_FIELD, parsingResult.getMetadata().getTitle(), Field.Store.YES));

		try {
			// The writer must be closed before the directory, because closing it commits the added
			// document. With the default open mode, each call appends to an existing index.
			writer.addDocument(doc);
			writer.close();
			index.close();
		} catch (IOException e) {
			throw new IndexingException();
		}
	}

	@Override
	public long getCurrentIndexSize() {
		return 0;
	}
}
