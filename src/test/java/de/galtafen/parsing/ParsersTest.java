/*
 * Robolectric tests for each document parser and for the extension-based parser factory, using
 * files written into a JUnit temporary folder that is created fresh for each test. They check
 * extracted text, file path, page counts and author and title metadata. They also check how each
 * parser handles a missing or unreadable file. Four parsers throw ParsingException, while
 * SimpleHTMLParser returns a result that counts one skipped page. html() builds the shared HTML
 * fixture used by both HTML parser tests.
 */
package de.galtafen.parsing;

import static org.junit.Assert.*;

import de.galtafen.TestFiles;
import de.galtafen.detection.ParserFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Same page for both HTML parsers, so their checks on text and metadata match one for one.
     */
    private File html() throws Exception {
        return TestFiles.html(new File(folder.getRoot(), "page.html"), "Erika Muster", "Der Harz",
                "Der Weg führt durch den Wald.");
    }

    @Test
    public void textParserGivesTheWholeFileAndFailsOnAMissingOne() throws Exception {
        File file = TestFiles.text(new File(folder.getRoot(), "a.txt"), "erste Zeile\nzweite Zeile");

        ParsingResult result = new TextParser().parse(file);

        assertEquals("erste Zeile\nzweite Zeile", result.getText());
        assertEquals(file.getAbsolutePath(), result.getFilepath());
        // Plain text yields null metadata, not an empty metadata object.
        assertNull(result.getMetadata());
        try {
            new TextParser().parse(new File(folder.getRoot(), "missing.txt"));
            fail();
        } catch (ParsingException expected) {
        }
    }

    @Test
    public void jsoupParserGivesBodyTextTitleAndAuthor() throws Exception {
        ParsingResult result = new JSoupHTMLParser().parse(html());

        assertTrue(result.getText().contains("Der Weg führt durch den Wald."));
        // Markup is stripped; only the paragraph text remains.
        assertFalse(result.getText().contains("<p>"));
        assertEquals("Erika Muster", result.getMetadata().getAuthor());
        assertEquals("Der Harz", result.getMetadata().getTitle());
        try {
            new JSoupHTMLParser().parse(new File(folder.getRoot(), "missing.html"));
            fail();
        } catch (ParsingException expected) {
        }
    }

    @Test
    public void simpleHtmlParserGivesTextAndHeadMetadataAndCountsAnUnreadableFileAsSkipped()
            throws Exception {
        ParsingResult result = new SimpleHTMLParser().parse(html());

        assertTrue(result.getText().contains("Der Weg führt durch den Wald."));
        assertFalse(result.getText().contains("<p>"));
        assertEquals("Erika Muster", result.getMetadata().getAuthor());
        assertEquals("Der Harz", result.getMetadata().getTitle());

        // No exception here: the missing file gives null text, one skipped page and null metadata.
        ParsingResult missing = new SimpleHTMLParser().parse(new File(folder.getRoot(), "missing.html"));
        assertNull(missing.getText());
        assertEquals(1, missing.getSkippedPages());
        assertNull(missing.getMetadata());
    }

    @Test
    public void iTextParserGivesPagesAndInfoAndKeepsToThePageLimit() throws Exception {
        File pdf = TestFiles.pdf(new File(folder.getRoot(), "doc.pdf"), "Max Muster", "Drei Seiten",
                "Apfel", "Birne", "Kirsche");

        ParsingResult all = new ITextPDFParser().parse(pdf);
        // Each page's text is followed by a newline, in page order.
        assertEquals("Apfel\nBirne\nKirsche\n", all.getText());
        assertEquals(3, all.getTotalPages());
        assertEquals("Max Muster", all.getMetadata().getAuthor());
        assertEquals("Drei Seiten", all.getMetadata().getTitle());

        // setMaxPages(2) cuts the text after the second page, but the total still reports all 3
        // pages.
        ParsingResult firstTwo = new ITextPDFParser().parse(pdf, ParsingSettings.build().setMaxPages(2));
        assertEquals("Apfel\nBirne\n", firstTwo.getText());
        assertEquals(3, firstTwo.getTotalPages());

        try {
            new ITextPDFParser().parse(new File(folder.getRoot(), "missing.pdf"));
            fail();
        } catch (ParsingException expected) {
        }
    }

    @Test
    public void iTextParserGivesTheEmptyResultOnceTheTimeLimitPasses() throws Exception {
        File slow = TestFiles.slowPdf(new File(folder.getRoot(), "slow.pdf"));

        ParsingResult result = new ITextPDFParser().parse(slow, ParsingSettings.build().setMaxProcessingTime(1));

        // assertSame proves the shared EMPTY_RESULT instance itself is returned, not an equal
        // copy.
        assertSame(ParsingResult.EMPTY_RESULT, result);
        assertTrue(result.isEmpty());
    }

    @Test
    public void pdfBoxParserGivesTextPagesAndInfoAndFailsOnAFileItCannotLoad() throws Exception {
        File pdf = TestFiles.pdf(new File(folder.getRoot(), "doc.pdf"), "Max Muster", "Zwei Seiten",
                "Apfel", "Birne");

        ParsingResult result = new PDFBoxParser().parse(pdf);
        assertTrue(result.getText().contains("Apfel"));
        assertTrue(result.getText().contains("Birne"));
        assertEquals(2, result.getTotalPages());
        assertEquals(0, result.getSkippedPages());
        assertEquals("Max Muster", result.getMetadata().getAuthor());
        assertEquals("Zwei Seiten", result.getMetadata().getTitle());

        try {
            // A text file named .pdf cannot be loaded and must throw.
            new PDFBoxParser().parse(TestFiles.text(new File(folder.getRoot(), "kaputt.pdf"), "kein PDF"));
            fail();
        } catch (ParsingException expected) {
        }
    }

    @Test
    public void parserFactoryPicksTheParserFromTheExtension() {
        // The choice goes by extension only. .pdf maps to ITextPDFParser and .html to
        // JSoupHTMLParser, while an unknown or missing extension gives null.
        assertTrue(ParserFactory.parserForFile(new File("a.pdf")) instanceof ITextPDFParser);
        assertTrue(ParserFactory.parserForFile(new File("a.html")) instanceof JSoupHTMLParser);
        assertTrue(ParserFactory.parserForFile(new File("a.txt")) instanceof TextParser);
        assertNull(ParserFactory.parserForFile(new File("a.jpg")));
        assertNull(ParserFactory.parserForFile(new File("README")));
    }
}
