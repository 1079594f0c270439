/*
 * Stand-in for javabib's bibtex.dom.BibtexEntry (no registry serves
 * javabib), with the members BibtexRecords calls; it hands on to
 * org.jbibtex.
 */
package bibtex.dom;

import org.jbibtex.BibTeXEntry;
import org.jbibtex.Key;
import org.jbibtex.Value;

/**
 * An entry of a BibTeX file, such as an @article.
 */
public class BibtexEntry
{
    /** The entry as org.jbibtex parsed it */
    private BibTeXEntry entry;

    /**
     * The entry org.jbibtex parsed.
     */
    public BibtexEntry(BibTeXEntry entry)
    {
        this.entry = entry;
    }

    /**
     * @param name
     *            the field name, such as "title" (any case)
     * @return the value of the field, macros resolved, or null when the
     *         entry has no such field
     */
    public BibtexString getFieldValue(String name)
    {
        Value value = entry.getField(new Key(name));
        // Always a resolved BibtexString here; javabib can give a BibtexMacroReference.
        return (value == null) ? null : new BibtexString(value.toUserString());
    }
}
