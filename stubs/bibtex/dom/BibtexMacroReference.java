/*
 * Stand-in for javabib's bibtex.dom.BibtexMacroReference (no registry
 * serves javabib), with the members BibtexRecords calls; the stand-in
 * BibtexEntry hands out macros resolved, so it makes none.
 */
package bibtex.dom;

/**
 * A field value given as a macro name, such as the month <code>jan</code>.
 */
public class BibtexMacroReference
{
    /** The macro name */
    private String key;

    /**
     * A reference to the macro of the name.
     */
    public BibtexMacroReference(String key)
    {
        this.key = key;
    }

    /**
     * @return the macro name, such as "jan"
     */
    public String getKey()
    {
        return key;
    }
}
