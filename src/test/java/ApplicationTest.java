/*
 * JUnit tests for Application: reading spreadsheet rows into CustomData records, converting a
 * rendered Word file to PDF through an HTTPS service started on port 443, and writing a .docx and
 * .pdf per row from main. Application.list is static state that every test starts with empty, and
 * any server a test starts is stopped after it.
 */
import com.deepoove.poi.XWPFTemplate;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpsServer;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ApplicationTest {
    HttpsServer stub;

    @Before
    public void clearList() {
        // The list is static and shared, so rows kept from an earlier test would otherwise also be
        // checked by the loop in failedConversionGoesOnToTheNextRecord.
        Application.list.clear();
    }

    @After
    public void stopStub() {
        if (stub != null) {
            // A delay of zero frees port 443 at once, so the next test can bind it again.
            stub.stop(0);
        }
    }

    @Test
    public void readsEveryRowIntoPaddedRecords() throws Exception {
        String read = "";
        for (CustomData data : Application.getExcelList(Application.listExcel)) {
            read += data.index + "|" + data.name + "|" + data.filename + ";";
        }
        // Indices are zero-padded to three digits, for example "012", and each filename is "out"
        // plus that index plus ".docx".
        assertEquals("001|Ada Lovelace|out001.docx;002|Alan Turing|out002.docx;012|Grace Hopper|out012.docx;", read);
        File spaced = new File("target/with space");
        // The old link is removed first because createSymbolicLink throws if the path already
        // exists from an earlier run.
        spaced.delete();
        Files.createSymbolicLink(spaced.toPath(), new File("classes").toPath());
        // A null parent loader makes this a separate copy of Application loaded from a path
        // containing a space; reading the static field below initialises that copy, so listExcel
        // is resolved from the spaced location.
        Field listExcel = new URLClassLoader(new URL[]{spaced.toURI().toURL()}, null).loadClass("Application").getDeclaredField("listExcel");
        listExcel.setAccessible(true);
        assertTrue(((File) listExcel.get(null)).isFile());
    }

    @Test
    public void convertsWordToPdfAtTheGivenPath() throws Exception {
        stub = ConvertApiStub.start();
        File docx = File.createTempFile("record", ".docx");
        XWPFTemplate.compile(Application.templateWord).render(Collections.singletonMap("name", "Ada Lovelace")).writeToFile(docx.getPath());
        Application.wordToPDF(docx.getPath(), docx.getPath() + ".pdf");
        // Page 1 must carry the value rendered into the template's "name" tag, which shows the
        // conversion kept the document text.
        assertTrue(new PdfTextExtractor(new PdfReader(docx.getPath() + ".pdf")).getTextFromPage(1).contains("Ada Lovelace"));
    }

    @Test
    public void mainWritesWordAndPdfForEveryRow() throws Exception {
        stub = ConvertApiStub.start();
        Application.main(new String[0]);
        for (String row : new String[]{"001 Ada Lovelace", "002 Alan Turing", "012 Grace Hopper"}) {
            // For "012 Grace Hopper", substring(0, 3) gives "012", so the files are
            // output/out012.docx and .pdf, and substring(4) gives "Grace Hopper".
            String file = "output/out" + row.substring(0, 3);
            String text = new XWPFWordExtractor(new XWPFDocument(new FileInputStream(file + ".docx"))).getText();
            assertTrue(text, text.contains("Certificate " + row.substring(0, 3)) && text.contains("Awarded to " + row.substring(4)));
            assertTrue(new File(file + ".pdf").isFile());
        }
    }

    @Test
    public void failedConversionGoesOnToTheNextRecord() throws Exception {
        // No HTTPS server is started in this test, so conversion cannot reach a service; the test
        // passes only if a file still exists for every record.
        Application.output(Application.templateWord, Application.getExcelList(Application.listExcel));
        for (CustomData data : Application.list) {
            assertTrue(new File(Application.PATH + data.filename).isFile());
        }
    }
}
