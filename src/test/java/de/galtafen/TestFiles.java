package de.galtafen;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the files the tests parse and index.
 */
public class TestFiles {

    public static File text(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static File html(File file, String author, String title, String body) throws Exception {
        return text(file, "<html>\n<head>\n<title>" + title + "</title>\n<meta name=\"author\" content=\""
                + author + "\">\n</head>\n<body><h1>" + title + "</h1><p>" + body + "</p></body>\n</html>\n");
    }

    /** A PDF with one page for each text, and author and title in its Info dictionary. */
    public static File pdf(File file, String author, String title, String... pages) throws Exception {
        file.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.addAuthor(author);
        document.addTitle(title);
        document.open();
        for (String page : pages) {
            document.newPage();
            document.add(new Paragraph(page));
        }
        document.close();
        return file;
    }

    /**
     * A PDF whose first page draws a form that draws another form twice, 2^18 times "x" in all:
     * text extraction takes seconds on it, long enough to pass a time limit of one second.
     */
    public static File slowPdf(File file) throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        PdfContentByte canvas = writer.getDirectContent();
        PdfTemplate form = canvas.createTemplate(100, 100);
        form.beginText();
        form.setFontAndSize(BaseFont.createFont(), 8);
        form.showText("x");
        form.endText();
        for (int level = 0; level < 18; level++) {
            PdfTemplate twice = canvas.createTemplate(100, 100);
            twice.addTemplate(form, 0, 0);
            twice.addTemplate(form, 0, 0);
            form = twice;
        }
        canvas.addTemplate(form, 0, 0);
        document.newPage();
        document.add(new Paragraph("second page"));
        document.close();
        return file;
    }
}
