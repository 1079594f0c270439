/*
 * Stand-in for javabib's bibtex.dom.BibtexString (no registry serves
 * javabib), with the members BibtexRecords calls; its values come from
 * org.jbibtex.
 */
package bibtex.dom;

/**
 * The value of a field of a BibTeX entry.
 */
public class BibtexString
{
    /** The text, without its enclosing braces or quotes */
    private String content;

    /**
     * A value with its text.
     */
    public BibtexString(String content)
    {
        this.content = content;
    }

    /**
     * @return the text, without its enclosing braces or quotes
     */
    public String getContent()
    {
        return content;
    }
}
