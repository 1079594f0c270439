/*
 * Stand-in for Snowtide's com.snowtide.pdf.PDFTextStream (a commercial PDF
 * text library no registry serves), with the members PDFFilterFilterThread
 * calls; it hands on to Apache PDFBox.
 */
package com.snowtide.pdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The text of a PDF document.
 */
public class PDFTextStream
{
    /** The document */
    private PDDocument document;

    /**
     * Read a PDF.
     *
     * @param name
     *            a name for the document (unused)
     */
    public PDFTextStream(InputStream in, String name) throws IOException
    {
        document = PDDocument.load(in);
    }

    /**
     * Write the text of the whole document to a target.
     */
    public void pipe(OutputTarget target) throws IOException
    {
        target.buffer.append(new PDFTextStripper().getText(document));
    }

    /**
     * Close the document.
     */
    public void close() throws IOException
    {
        document.close();
    }
}
