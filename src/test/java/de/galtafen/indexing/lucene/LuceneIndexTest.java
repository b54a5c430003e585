/*
 * Tests the Lucene index end to end: LuceneIndexer writes ParsingResults into the index directory
 * named by IndexSettings, and LuceneQuery reads them back as SearchResults carrying file, author
 * and title. Each test starts from an empty temporary folder. The tests cover stop-word removal
 * chosen per indexing call, a query before any index exists, a phrase with an unbalanced quote,
 * and a query given no settings.
 */
package de.galtafen.indexing.lucene;

import static org.junit.Assert.*;

import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.SearchResult;
import de.galtafen.parsing.Metadata;
import de.galtafen.parsing.ParsingResult;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LuceneIndexTest {

    /**
     * JUnit makes a new temporary directory for each test and deletes it afterwards, so an index
     * written by one test is not seen by the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void indexedDocumentsAreFoundByAContentWordWithPathAuthorAndTitle() throws Exception {
        // Both settings name the same directory; they differ only in whether stop words are
        // removed while indexing.
        IndexSettings withStopWords = IndexSettings.build().setIndexDirectory(folder.getRoot());
        IndexSettings withoutStopWords = IndexSettings.build().setIndexDirectory(folder.getRoot())
                .setRemoveStoppwords(true);
        new LuceneIndexer().index(new ParsingResult("Der Weg führt durch den Wald", 1, 0,
                new Metadata("Erika Muster", "Wanderung"), "/docs/wanderung.html"), withStopWords);
        // This text is indexed with stop words removed; "Montag" is not a stop word, so the query
        // below must still find it.
        new LuceneIndexer().index(new ParsingResult("Die Bibliothek öffnet am Montag", 1, 0,
                new Metadata("Max Muster", "Bibliothek"), "/docs/bibliothek.txt"), withoutStopWords);

        List<SearchResult> wald = new LuceneQuery().query("Wald", withStopWords);
        assertEquals(1, wald.size());
        assertEquals(new File("/docs/wanderung.html"), wald.get(0).getFile());
        assertEquals("Erika Muster", wald.get(0).getMetadata().getAuthor());
        assertEquals("Wanderung", wald.get(0).getMetadata().getTitle());

        List<SearchResult> montag = new LuceneQuery().query("Montag", withoutStopWords);
        assertEquals(1, montag.size());
        assertEquals(new File("/docs/bibliothek.txt"), montag.get(0).getFile());
        assertEquals("Bibliothek", montag.get(0).getMetadata().getTitle());

        // A word that occurs in neither text gives an empty list, not null.
        assertTrue(new LuceneQuery().query("Brocken", withStopWords).isEmpty());
    }

    @Test
    public void queryFindsNothingBeforeAnIndexIsBuiltAndRejectsUnbalancedQuotes() throws Exception {
        IndexSettings settings = IndexSettings.build().setIndexDirectory(folder.getRoot());

        // No document has been indexed in this folder yet; the query must return an empty list
        // rather than fail.
        assertTrue(new LuceneQuery().query("Wald", settings).isEmpty());

        new LuceneIndexer().index(new ParsingResult("Der Weg führt durch den Wald", 1, 0,
                new Metadata("Erika Muster", "Wanderung"), "/docs/wanderung.html"), settings);
        // An opening quote without a closing one must raise IllegalArgumentException; fail()
        // catches the case where the query returns normally.
        try {
            new LuceneQuery().query("\"Weg durch", settings);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * The one-argument query has no settings to find the index, and it is expected to end in an
     * AssertionError rather than return a result.
     */
    @Test(expected = AssertionError.class)
    public void queryWithoutSettingsThrows() {
        new LuceneQuery().query("Wald");
    }
}
