/*
 * Stand-in for BFO's org.faceless.pdf2.PDFParser (a commercial PDF library
 * no registry serves), with the members PDFFilterFilterThread calls; it
 * hands on to Apache PDFBox.
 */
package org.faceless.pdf2;

/**
 * Draws the content out of the pages of a PDF.
 */
public class PDFParser
{
    /** The document parsed */
    private PDF pdf;

    /**
     * A parser of a document.
     */
    public PDFParser(PDF pdf)
    {
        this.pdf = pdf;
    }

    /**
     * @param page
     *            the page number, from 0
     * @return the extractor of that page's text
     */
    public PageExtractor getPageExtractor(int page)
    {
        return new PageExtractor(pdf, page);
    }
}
