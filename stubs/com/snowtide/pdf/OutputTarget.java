/*
 * Stand-in for Snowtide's com.snowtide.pdf.OutputTarget (a commercial PDF
 * text library no registry serves), with the members PDFFilterFilterThread
 * calls; PDFTextStream hands on to Apache PDFBox.
 */
package com.snowtide.pdf;

/**
 * Where PDFTextStream writes the text it draws out.
 */
public class OutputTarget
{
    /** The buffer written to */
    StringBuffer buffer;

    private OutputTarget(StringBuffer buffer)
    {
        this.buffer = buffer;
    }

    /**
     * @return a target that appends to a buffer
     */
    public static OutputTarget forBuffer(StringBuffer sb)
    {
        return new OutputTarget(sb);
    }
}
