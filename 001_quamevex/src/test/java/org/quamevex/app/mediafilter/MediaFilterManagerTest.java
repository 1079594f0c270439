/*
 * Checks that MediaFilterManager.filterItem extracts a PDF's text into a TEXT bundle of an
 * installed item. The test builds a one-page PDF with PDFBox in memory and adds it to the ORIGINAL
 * bundle of a submitted item. It installs the item through WorkflowManager.startWithoutNotify and
 * reads the extracted bitstream straight from the asset store under the temporary dspace.dir.
 */
package org.quamevex.app.mediafilter;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.content.Bitstream;
import org.quamevex.content.ContentFixture;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.Context;
import org.quamevex.core.TempDspaceDir;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.workflow.WorkflowManager;

public class MediaFilterManagerTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        TempDspaceDir.use();
        context = new Context();
        // Authorization is off so the test can create and install content with no logged-in user;
        // tearDown aborts the context to roll the rows back.
        context.setIgnoreAuthorization(true);
    }

    @After
    public void tearDown() throws Exception
    {
        context.abort();
        TempDspaceDir.restore();
    }

    /** A one-page PDF saying the text */
    private static byte[] pdf(String text) throws Exception
    {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage();
        doc.addPage(page);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        // The text starts one inch from the left and 700 points up, near the top of the default
        // letter-size page.
        content.newLineAtOffset(72, 700);
        content.showText(text);
        content.endText();
        content.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    @Test
    public void extractsTheTextOfAnItemsPdfOnce() throws Exception
    {
        WorkspaceItem wi = new ContentFixture(context).submit(context, "Tides", "Lin, Mei", "2021");
        Bitstream b = wi.getItem().createBundle("ORIGINAL").createBitstream(
                new ByteArrayInputStream(pdf("Quamevex tidal survey")));
        // The extension is upper-case, yet the file is still filtered, as the count of 1 shows.
        b.setName("Survey.PDF");
        b.update();
        Item item = WorkflowManager.startWithoutNotify(context, wi);

        // The result counts the files filtered in this run: 1 now and 0 on the second run.
        assertEquals(1, MediaFilterManager.filterItem(context, item));

        Bitstream[] texts = item.getBundles("TEXT")[0].getBitstreams();
        assertEquals(1, texts.length);
        assertEquals("Survey.PDF.txt", texts[0].getName());
        // The asset store keeps each bitstream at the path in its internal_id column, relative to
        // the assetstore folder.
        File content = new File(TempDspaceDir.DIR, "assetstore/" + DatabaseManager.find(context,
                "bitstream", texts[0].getID()).getStringColumn("internal_id"));
        // trim allows for line breaks that the extractor adds around the text.
        assertEquals("Quamevex tidal survey", new String(Files.readAllBytes(content.toPath()), "UTF-8").trim());
        // a file with its text is left alone
        assertEquals(0, MediaFilterManager.filterItem(context, item));
    }
}
