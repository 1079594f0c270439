package org.quamevex.app.mediafilter;

import com.snowtide.pdf.OutputTarget;
import com.snowtide.pdf.PDFTextStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.quamevex.core.ConfigurationManager;
import org.faceless.pdf2.PDF;
import org.faceless.pdf2.PDFParser;
import org.faceless.pdf2.PDFReader;
import org.faceless.pdf2.PageExtractor;

// Extracts the text of a pdf, reporting its progress so that a monitor thread
// can stop it if it spends too much time on a pdf.
public class PDFFilterFilterThread implements Runnable{
	// input stream of the pdf
	private InputStream source;
	// result of the filtering
	private ByteArrayInputStream bais = null;
	// still alive flag
	// when a parser finish extracting a page, it will update this flag to true so the watcher knows
	// everything is alright
	private Boolean stillAlive = Boolean.TRUE;
	// completed flag
	// when a parser finish extracting the doc, it will update this flag to true so the watcher knows
	// everything is alright
	private boolean completed = false;
	
	// identifiers of the parsers that can be used
	private static int BFO_PARSER = 1;
	private static int PDFTEXTSTREAM_PARSER = 2;
	
	private int parserType = PDFTEXTSTREAM_PARSER;
	
	/**
	 * Picks the parser from configuration on every run. Only the exact value
	 * "com.snowtide.pdf.PDFTextStream" selects PDFTextStream; a missing or different property
	 * falls back to the PDF/PDFParser branch.
	 */
	public void run() {
		String className = ConfigurationManager.getProperty("filter.org.dspace.app.mediafilter.PDFFilter.classname");
		
		if(null != className && className.equals("com.snowtide.pdf.PDFTextStream"))
		{
			System.out.println("PDFTextStream used");

			try {
				PDFTextStream stream = new PDFTextStream(source, "");
			
				StringBuffer sb = new StringBuffer(1024);
			
				OutputTarget tgt = OutputTarget.forBuffer(sb);
				stream.pipe(tgt);
				stream.close();
			
				// Text is encoded with the platform default charset.
				bais = new ByteArrayInputStream(sb.toString().getBytes());
			} catch (IOException e) {
				// On failure bais stays null and completed stays false.
				e.printStackTrace();
			}
		}
		else
		{
			try {
				
				PDF doc = new PDF(new PDFReader(source));
    	    	PDFParser parser = new PDFParser(doc);
    	    	String _tmpString = new String("");
    	    	PageExtractor extractor;
    	    	
				System.out.println(source.toString() + " number of pages: " + doc.getNumberOfPages());
			
				
				// Each page sets stillAlive to true before it is extracted. The monitor resets the
				// flag to false and checks it again after up to 10 seconds. A single page slower
				// than that is treated as stalled.
				for(int i=0; i<doc.getNumberOfPages(); i++)
				{
					// telling the thread is still alive
					setStillAlive(new Boolean(true));
					System.out.print(i + ".");
					
					extractor = parser.getPageExtractor(i);
					// Pages are indexed from 0 here, and each page's text is followed by one
					// newline.
					_tmpString += extractor.getTextAsStringBuffer().toString();
					_tmpString += "\n";
				}
				// Reached only when every page was extracted, so completed is set only after bais
				// holds the whole text.
				bais = new ByteArrayInputStream(_tmpString.getBytes());
			
				System.out.println("\npdf document parse completed!");
				//telling the parsing is done
				setCompleted(true);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	public ByteArrayInputStream getBais() {
		return bais;
	}
	public void setBais(ByteArrayInputStream bais) {
		this.bais = bais;
	}
	public InputStream getSource() {
		return source;
	}
	public void setSource(InputStream source) {
		this.source = source;
	}

	/**
	 * The flags are synchronized because the monitor thread reads and writes them while this
	 * thread runs.
	 */
	public synchronized Boolean getStillAlive() {
		return stillAlive;
	}

	public synchronized void setStillAlive(Boolean stillAllive) {
		this.stillAlive = stillAllive;
	}

	public synchronized boolean isCompleted() {
		return completed;
	}

	public synchronized void setCompleted(boolean completed) {
		this.completed = completed;
	}
}
