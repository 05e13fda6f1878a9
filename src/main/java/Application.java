/*
 * Fills a Word template once per spreadsheet row and converts each result to PDF. main reads the
 * first sheet of the bundled list workbook into CustomData records held in the shared static list.
 * output then renders the bundled template for each record into the output directory. Each written
 * .docx goes to wordToPDF, which uploads it to ConvertAPI and saves the returned PDF beside it.
 */
import com.convertapi.client.Config;
import com.convertapi.client.ConversionResult;
import com.convertapi.client.ConvertApi;
import com.convertapi.client.Param;
import com.deepoove.poi.XWPFTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class Application {
    static final String PATH = "output/";
    static final String SECRET = "YOUR_CONVERTAPI_SECRET";
    /**
     * Both input files are resolved from the classpath when the class loads, before main runs.
     */
    static File templateWord = new File( URI.create(Application.class.getClassLoader().getResource("template.docx").toString()));
    static File listExcel = new File(URI.create(Application.class.getClassLoader().getResource("list.xlsx").toString()));
    static ArrayList<CustomData> list = new ArrayList<>();

    public static void main(String[] args) throws IOException, InvalidFormatException {

        list = getExcelList(listExcel);
        output(templateWord, list);
    }

    /**
     * Appends to the shared static list rather than a fresh one and returns that same list, so a
     * second call would add the rows again.
     */
    static ArrayList<CustomData> getExcelList(File excel) throws IOException, InvalidFormatException {
        Workbook wb = WorkbookFactory.create(excel, null, true);
        Sheet sheet = wb.getSheetAt(0);
        // Reads every row from index 0 through getLastRowNum inclusive, so the first row is
        // treated as data, blank rows are skipped and other rows need cells in columns 0 and 1.
        for(int i = 0; i < sheet.getLastRowNum()+1; i++){
            Row r = sheet.getRow(i);
            if(r == null) continue;
            // first column holds a number, formatted as a zero-padded three-digit index
            String index = String.format("%03.0f",Float.parseFloat(r.getCell(0).toString().trim()));
            String name = r.getCell(1).toString().trim();
            // A numeric cell printing as 7.0 parses to 7.0f, formats as 007, and gives the file
            // name out007.docx and later out007.pdf.
            list.add(new CustomData(index, name, "out"+index+".docx"));
        }
        wb.close();

        return list;
    }

    static void output(File word, ArrayList<CustomData> list){
        File dir = new File(PATH);
        if(dir.exists()){
            for(File old : dir.listFiles()) old.delete();
            dir.delete();
        }
        dir.mkdir();
        list.stream().forEach(
                data -> {
                    try {
                        // The template is recompiled for each record, and its index and name tags
                        // are filled from that record.
                        XWPFTemplate outputFile = XWPFTemplate.compile(word).render(
                                new HashMap<String, Object>(){{
                                    put("index", data.index);
                                    put("name", data.name);
                                }}
                        );

                        FileOutputStream os = new FileOutputStream(PATH+data.filename);
                        outputFile.write(os);
                        os.flush();
                        // The stream is closed before conversion so the .docx is fully written to
                        // disk when it is uploaded.
                        os.close();
                        outputFile.close();
                        wordToPDF(PATH+data.filename, PATH+data.filename.replace("docx", "pdf"));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    static void wordToPDF(String inputPath, String outputPath) throws IOException, ExecutionException, InterruptedException {
        // The secret is set on every call; convert returns a future, and get blocks until the PDF
        // is ready, so records are converted one at a time.
        Config.setDefaultSecret(SECRET);
        Param param = new Param("file", Paths.get(inputPath));
        ConversionResult result = ConvertApi.convert("docx", "pdf", param).get();
        result.saveFile(Paths.get(outputPath)).get();
    }
}
