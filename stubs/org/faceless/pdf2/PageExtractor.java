/*
 * Stand-in for BFO's org.faceless.pdf2.PageExtractor (a commercial PDF
 * library no registry serves), with the members PDFFilterFilterThread
 * calls; it hands on to Apache PDFBox.
 */
package org.faceless.pdf2;

import java.io.IOException;

import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The text of one page of a PDF.
 */
public class PageExtractor
{
    /** The document */
    private PDF pdf;

    /** The page, from 0 */
    private int page;

    PageExtractor(PDF pdf, int page)
    {
        this.pdf = pdf;
        this.page = page;
    }

    /**
     * @return the text of the page. The document is closed once its last
     *         page is read, as the callers read the pages in order.
     */
    public StringBuffer getTextAsStringBuffer() throws IOException
    {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        StringBuffer text = new StringBuffer(stripper.getText(pdf.document));
        // Reading the last page closes the document, so later reads fail, unlike BFO.
        if (page == pdf.getNumberOfPages() - 1)
        {
            pdf.document.close();
        }
        return text;
    }
}
