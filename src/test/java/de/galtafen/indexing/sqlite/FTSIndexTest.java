/*
 * Tests the SQLite full-text index under Robolectric: FTSIndexer writes ParsingResults through the
 * shared database that the app's start sets up, and FTSQuery searches that index and returns each
 * hit's file and metadata. The checks are: a word of a text finds exactly its document, a document
 * indexed without Metadata comes back with null author and title, and the reported index size
 * grows. They also check that stop words are left out only when IndexSettings ask for it.
 */
package de.galtafen.indexing.sqlite;

import static org.junit.Assert.*;

import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.SearchResult;
import de.galtafen.parsing.Metadata;
import de.galtafen.parsing.ParsingResult;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (ParserIndexer) sets up the shared database these calls use.
 */
@RunWith(RobolectricTestRunner.class)
public class FTSIndexTest {

    /**
     * Robolectric creates a new Application for each test, and its onCreate initializes
     * SharedDatabase again before this indexer is used.
     */
    private final FTSIndexer indexer = new FTSIndexer();

    @Test
    public void indexedDocumentIsFoundByAWordOfItsTextWithItsMetadata() throws Exception {
        // The size is taken before anything is indexed, so the check at the end shows that the two
        // documents made it grow.
        long emptySize = indexer.getCurrentIndexSize();
        indexer.index(new ParsingResult("Der Weg führt durch den Wald", 1, 0,
                new Metadata("Erika Muster", "Wanderung"), "/docs/wanderung.html"));
        // Null Metadata is indexed here, yet the query below must still return a Metadata object
        // whose author and title are both null.
        indexer.index(new ParsingResult("Eine Sammlung alter Landkarten", 1, 0, null, "/docs/karten.txt"));

        List<SearchResult> wald = new FTSQuery().query("Wald");
        assertEquals(1, wald.size());
        assertEquals(new File("/docs/wanderung.html"), wald.get(0).getFile());
        assertEquals("Erika Muster", wald.get(0).getMetadata().getAuthor());
        assertEquals("Wanderung", wald.get(0).getMetadata().getTitle());

        List<SearchResult> karten = new FTSQuery().query("Landkarten");
        assertEquals(new File("/docs/karten.txt"), karten.get(0).getFile());
        assertNull(karten.get(0).getMetadata().getAuthor());
        assertNull(karten.get(0).getMetadata().getTitle());

        assertTrue(new FTSQuery().query("Brocken").isEmpty());
        assertTrue(indexer.getCurrentIndexSize() > emptySize);
    }

    @Test
    public void stopWordsAreLeftOutOnlyWhenTheSettingsAsk() throws Exception {
        // With removal on, "Der", "und" and "die" are left out of this text. A search for "und"
        // therefore finds only garten.txt, which was indexed with removal off.
        indexer.index(new ParsingResult("Der Hund und die Katze", 1, 0, null, "/docs/tiere.txt"),
                IndexSettings.build().setRemoveStoppwords(true));
        indexer.index(new ParsingResult("Der Baum und der Strauch", 1, 0, null, "/docs/garten.txt"),
                IndexSettings.build().setRemoveStoppwords(false));

        List<SearchResult> und = new FTSQuery().query("und");
        assertEquals(1, und.size());
        assertEquals(new File("/docs/garten.txt"), und.get(0).getFile());
        // Removal drops only stop words, so the content word "Katze" from the same text is still
        // found.
        assertEquals(1, new FTSQuery().query("Katze").size());
    }
}
