/**
 * Holds one spreadsheet row: its padded index, its name and its output .docx filename.
 */
public class CustomData{
    public String index;
    public String name;
    public String filename;

    public CustomData(String index, String name, String filename) {
        this.index = index;
        this.name = name;
        this.filename = filename;
    }
}
