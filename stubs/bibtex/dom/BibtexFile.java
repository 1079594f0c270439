/*
 * Stand-in for javabib's bibtex.dom.BibtexFile (no registry serves
 * javabib), with the members BibtexRecords calls; bibtex.parser.BibtexParser
 * fills it through org.jbibtex.
 */
package bibtex.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a BibTeX file.
 */
public class BibtexFile
{
    /** The entries, in file order */
    private List entries = new ArrayList();

    /**
     * An empty file, filled by BibtexParser.parse.
     */
    public BibtexFile()
    {
    }

    /**
     * @return the entries (BibtexEntry), in file order; the list itself, so
     *         the parser adds to it
     */
    public List getEntries()
    {
        return entries;
    }
}
