/*
 * Stand-in for javabib's bibtex.parser.BibtexParser (no registry serves
 * javabib), with the members BibtexRecords calls; it hands on to
 * org.jbibtex.
 */
package bibtex.parser;

import java.io.Reader;

import org.jbibtex.BibTeXDatabase;
import org.jbibtex.BibTeXEntry;
import org.jbibtex.BibTeXObject;

import bibtex.dom.BibtexEntry;
import bibtex.dom.BibtexFile;

/**
 * Parses BibTeX text into a BibtexFile.
 */
public class BibtexParser
{
    /** Whether any error stops the parse */
    private boolean throwAllParseExceptions;

    /**
     * @param throwAllParseExceptions
     *            true to stop at the first error; false to skip what
     *            cannot be parsed and go on
     */
    public BibtexParser(boolean throwAllParseExceptions)
    {
        this.throwAllParseExceptions = throwAllParseExceptions;
    }

    /**
     * Parse BibTeX text and add its entries to a file, in order.
     */
    public void parse(BibtexFile file, Reader reader) throws Exception
    {
        org.jbibtex.BibTeXParser parser = new org.jbibtex.BibTeXParser();
        BibTeXDatabase database = throwAllParseExceptions ? parser.parse(reader)
                : parser.parseFully(reader);
        for (BibTeXObject o : database.getObjects())
        {
            // Only entries are kept; javabib also lists @string, @preamble and comments.
            if (o instanceof BibTeXEntry)
            {
                file.getEntries().add(new BibtexEntry((BibTeXEntry) o));
            }
        }
    }
}
