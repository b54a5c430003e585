/*
 * Chooses a document parser for a file from its MIME type, which is looked up from the file name's
 * extension alone, so the file contents are never read. parserForFile calls mimeTypeForFile, then
 * compares the result with the three supported types.
 */
package de.galtafen.detection;

import android.webkit.MimeTypeMap;

import de.galtafen.parsing.ITextPDFParser;
import de.galtafen.parsing.JSoupHTMLParser;
import de.galtafen.parsing.Parser;
import de.galtafen.parsing.TextParser;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class ParserFactory {

	private static final String MIME_TYPE_PDF = "application/pdf";
    private static final String MIME_TYPE_HTML = "text/html";
    private static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * For example, "notes.txt" gives "text/plain" and a TextParser. Any other or unknown type
     * leaves the result null, so callers must check for null before parsing.
     */
    public static Parser parserForFile(File file) {
        String mimeType = mimeTypeForFile(file);

        Parser result = null;
        if (MIME_TYPE_PDF.equals(mimeType)) {
            result = new ITextPDFParser();
        } else if (MIME_TYPE_HTML.equals(mimeType)) {
            result = new JSoupHTMLParser();
        } else if (MIME_TYPE_TEXT.equals(mimeType)) {
            result = new TextParser();
        }
        return result;
    }

    public static String mimeTypeForFile(File file) {
        String result = null;

        // Only the extension is used. Android's MimeTypeMap maps it, for example "html" to
        // "text/html", and returns null when it knows no mapping.
        String extension = FilenameUtils.getExtension(file.getName());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            result = mime.getMimeTypeFromExtension(extension);
        }
        return result;
    }
}
