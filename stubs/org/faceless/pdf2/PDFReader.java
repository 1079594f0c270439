/*
 * Stand-in for BFO's org.faceless.pdf2.PDFReader (a commercial PDF library
 * no registry serves), with the members PDFFilterFilterThread calls; it
 * hands on to Apache PDFBox.
 */
package org.faceless.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Reads a PDF from a stream.
 */
public class PDFReader
{
    /** The document read */
    PDDocument document;

    /**
     * Read the PDF of a stream.
     */
    public PDFReader(InputStream in) throws IOException
    {
        document = PDDocument.load(in);
    }
}
