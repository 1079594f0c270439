package org.quamevex.app.mediafilter;

import java.io.InputStream;

/**
 * The PDF media filter: draws the text out of a PDF in a
 * PDFFilterFilterThread, watched by a PDFFilterMonitorThread that gives up
 * on a PDF which stops making progress. The configuration key
 * <code>filter.org.dspace.app.mediafilter.PDFFilter.classname</code> chooses
 * the PDF library: <code>com.snowtide.pdf.PDFTextStream</code>, else BFO's
 * org.faceless.pdf2.
 */
public class PDFFilter
{
    /**
     * @param source
     *            the PDF
     * @return its text, or null when none could be drawn out
     */
    public InputStream getDestinationStream(InputStream source)
    {
        // Each call makes its own filter and monitor, so no state passes between PDFs.
        PDFFilterFilterThread filter = new PDFFilterFilterThread();
        filter.setSource(source);
        PDFFilterMonitorThread monitor = new PDFFilterMonitorThread();
        monitor.setFilterThread(filter);
        // runs the filter in a thread of its own and returns once it ends
        monitor.run();
        // This is read only after the monitor's run has returned. Null means no text.
        return filter.getBais();
    }
}
