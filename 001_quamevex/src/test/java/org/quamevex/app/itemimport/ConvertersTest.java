package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertersTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bibtexEntriesBecomeSheetLines() throws Exception
    {
        BibtexRecords records = new BibtexRecords();
        records.setBibtexFile(new BufferedReader(new StringReader(
                "@string{jn = \"Journal of Tides\"}\n"
                + "@article{a1, title = {Waves and {Tides}}, author = \"Lin, Mei and Wu, Tao\","
                + " year = 2021, month = 5, journal = jn, volume = {3}, pages = {1--9},"
                + " abstract = {Short.}, sys_filename = {a1.pdf}}\n"
                + "@phdthesis{t1, TITLE = {Currents}, school = {Sea University}, pages = {7}}\n")));

        assertEquals("title\tcreator\tdate\trelation\tdescription:abstract\tsubject\tcontributor"
                + "\tpublisher\tlanguage\tsys_filename", records.getCSVHeaderLine());
        assertTrue(records.hasNext());
        assertEquals("Waves and {Tides}\tLin, Mei; Wu, Tao\t2021-5\tJournal of Tides 3, 1--9\tShort.\t\t\t\t\ta1.pdf",
                records.nextCSVLine());
        assertEquals("Currents\t\t\t\t\t\tSea University\t\t\t", records.nextCSVLine());
        assertFalse(records.hasNext());
    }

    @Test
    public void anXlsSheetBecomesQuotedTabJoinedLines() throws Exception
    {
        File xls = folder.newFile("sheet.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("one", 0);
        sheet.addCell(new Label(0, 0, "title"));
        sheet.addCell(new Label(1, 0, "creator"));
        sheet.addCell(new Label(0, 1, " Say \"hi\" "));
        sheet.addCell(new Label(1, 1, "Lin, Mei"));
        workbook.write();
        workbook.close();

        ArrayList lines = new ExcelRecords(xls.getPath()).excel2txt();

        assertEquals(2, lines.size());
        assertEquals("\"title\"\t\"creator\"", new String((byte[]) lines.get(0), "UTF-8"));
        assertEquals("\"Say \"\"hi\"\"\"\t\"Lin, Mei\"", new String((byte[]) lines.get(1), "UTF-8"));
        assertTrue(new ExcelRecords(folder.newFile("sheet.xlsx").getPath()).excel2txt().isEmpty());
    }
}
