package org.quamevex.app.itemimport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

public class ExcelRecords {
    private int currentSheet = 0;
    private File excelFile = null;

    private static String columnSplitter = "\t";
    private static String rowSplitter = "\n";

    /**
     * Write the first sheet of an .xls file (args[0]) as the tab-separated
     * UTF-8 sheet that csv2DC imports (args[1]).
     */
    public static void main(String[] args) throws Exception {
        PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(args[1]), StandardCharsets.UTF_8));
        for (Object line : new ExcelRecords(args[0]).excel2txt()) {
            out.println(new String((byte[]) line));
        }
        out.close();
    }
    
    public File getExcelFile() {
        return this.excelFile;
    }

    /**
     *  constructor that sets the excel file and sets
     *  current sheet to first sheet.
     */
    public ExcelRecords(String filepath) {
        this.setExcelFile(filepath);
        this.currentSheet = 0;
    }

    public int getCurrentSheet() {
        return this.currentSheet;
    }

    public void setCurrentSheet(int i) {
        this.currentSheet = i;
    }

    /**
     * Only paths ending in ".xls", in any case, are kept; otherwise excelFile stays null and
     * excel2txt returns an empty list.
     */
    public void setExcelFile(String filepath) {
        if (filepath.toLowerCase().endsWith(".xls")) {
            this.excelFile = new File(filepath);
        }
    }

    /** 
     * @function excel2txt: transform the current sheet of the excel file to contiguous records(String lines) 
     * @return excel file records, each line as bytes;
     */
    public ArrayList excel2txt() {
        ArrayList records = new ArrayList();
        if (this.excelFile!=null)
            try {
                // These properties are set on the whole JVM, not just this reader.
                System.setProperty("jxl.encoding", "UTF-8");
                System.setProperty("file.encoding", "UTF-8");

                InputStream is = new FileInputStream(this.excelFile.getPath());

                Workbook rwb = Workbook.getWorkbook(is);

                //get children sheet for the workable;
                if (null != rwb.getSheet(this.currentSheet)) {
                    Sheet sheet = rwb.getSheet(this.currentSheet);

                    // get rows, columns of this sheet;
                    int cols = sheet.getColumns();
                    int rows = sheet.getRows();

                    String strLine = "";

                    // add each record(line) to records array;
                    for (int r = 0; r < rows; r++) {
                        strLine = "";
                        Cell cell = null;
                        for (int c = 0; c < cols; c++) {
                            cell = sheet.getCell(c, r);
                            if (c > 0)
                                strLine += columnSplitter;

                            // Every cell is trimmed and quoted, with inner quotes doubled, so
                            // "a"b" becomes "a""b" and tabs stay inside one field.
                            strLine += ("\"" + cell.getContents().trim().replaceAll("\"", "\"\"") + "\"");
                        }
                        // With zero columns the line is empty and the row is skipped.
                        if (strLine.length() > 0)
                            records.add(strLine.getBytes());
                    }
                }
            } catch (Exception e) {
                System.err.println("excel2txt exception: ");
                e.printStackTrace();
            }
        return records;
    }
}
