/*
 * Runs the two sheet converters on files made in a temporary folder and compares the lines they
 * write. BibtexRecords turns BibTeX entries into tab-separated rows under a fixed ten-column
 * header. ExcelRecords turns the cells of an .xls workbook into quoted, tab-joined lines.
 */
package org.quamevex.app.itemimport;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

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
        File bib = folder.newFile("refs.bib");
        // The @string macro jn is expanded in journal, inner braces in the title are kept, the two
        // authors are joined with "; ", and year and month become 2021-5.
        Files.write(bib.toPath(), ("@string{jn = \"Journal of Tides\"}\n"
                + "@article{a1, title = {Waves and {Tides}}, author = \"Lin, Mei and Wu, Tao\","
                + " year = 2021, month = 5, journal = jn, volume = {3}, pages = {1--9},"
                + " abstract = {Short.}, sys_filename = {a1.pdf}}\n"
                + "@phdthesis{t1, TITLE = {Currents}, school = {Sea University}, pages = {7}}\n").getBytes("UTF-8"));

        BibtexRecords.main(new String[] { bib.getPath(), folder.getRoot() + "/sheet.csv" });

        // Relation is built as journal, volume, a comma and pages, giving "Journal of Tides 3,
        // 1--9". The thesis's upper-case TITLE is still read, and its school lands in the seventh
        // column, contributor, while its pages appear nowhere.
        assertEquals(Arrays.asList("title\tcreator\tdate\trelation\tdescription:abstract\tsubject\tcontributor"
                + "\tpublisher\tlanguage\tsys_filename",
                "Waves and {Tides}\tLin, Mei; Wu, Tao\t2021-5\tJournal of Tides 3, 1--9\tShort.\t\t\t\t\ta1.pdf",
                "Currents\t\t\t\t\t\tSea University\t\t\t"),
                Files.readAllLines(new File(folder.getRoot(), "sheet.csv").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void anXlsSheetBecomesQuotedTabJoinedLines() throws Exception
    {
        File xls = folder.newFile("sheet.xls");
        WritableWorkbook workbook = Workbook.createWorkbook(xls);
        WritableSheet sheet = workbook.createSheet("one", 0);
        sheet.addCell(new Label(0, 0, "title"));
        sheet.addCell(new Label(1, 0, "creator"));
        // Surrounding spaces are trimmed and inner quotes doubled, so this cell comes out as "Say
        // ""hi""".
        sheet.addCell(new Label(0, 1, " Say \"hi\" "));
        sheet.addCell(new Label(1, 1, "Lin, Mei"));
        workbook.write();
        workbook.close();

        ExcelRecords.main(new String[] { xls.getPath(), folder.getRoot() + "/sheet.csv" });

        assertEquals(Arrays.asList("\"title\"\t\"creator\"", "\"Say \"\"hi\"\"\"\t\"Lin, Mei\""),
                Files.readAllLines(new File(folder.getRoot(), "sheet.csv").toPath(), StandardCharsets.UTF_8));
        // An empty file named .xlsx yields an empty result rather than an exception.
        assertTrue(new ExcelRecords(folder.newFile("sheet.xlsx").getPath()).excel2txt().isEmpty());
    }
}
