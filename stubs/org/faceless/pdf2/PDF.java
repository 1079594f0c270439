/*
 * Stand-in for BFO's org.faceless.pdf2.PDF (a commercial PDF library no
 * registry serves), with the members PDFFilterFilterThread calls; it hands
 * on to Apache PDFBox.
 */
package org.faceless.pdf2;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A PDF document.
 */
public class PDF
{
    /** The document */
    PDDocument document;

    /**
     * The document a reader has read.
     */
    public PDF(PDFReader reader)
    {
        document = reader.document;
    }

    /**
     * @return the number of pages
     */
    public int getNumberOfPages()
    {
        return document.getNumberOfPages();
    }
}
