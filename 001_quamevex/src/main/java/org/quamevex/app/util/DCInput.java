package org.quamevex.app.util;

/**
 * One field of an input form: a metadata field, its label, and whether it
 * must be filled in.
 */
public class DCInput
{
    private String schema;

    private String element;

    private String qualifier;

    private String label;

    private boolean required;

    /**
     * @param qualifier
     *            the qualifier, or null or "" for none
     */
    public DCInput(String schema, String element, String qualifier,
            String label, boolean required)
    {
        this.schema = schema;
        this.element = element;
        // Null and "" both become null, so getFieldName gives "dc_title" rather than "dc_title_".
        this.qualifier = (qualifier == null || qualifier.length() == 0) ? null : qualifier;
        this.label = label;
        this.required = required;
    }

    /**
     * @return the schema, such as "dc"
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * @return the element
     */
    public String getElement()
    {
        return element;
    }

    /**
     * @return the qualifier, or null
     */
    public String getQualifier()
    {
        return qualifier;
    }

    /**
     * @return the label shown on the page
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return true if the field must be filled in
     */
    public boolean isRequired()
    {
        return required;
    }

    /**
     * @return the name of the field on the page: schema_element or
     *         schema_element_qualifier
     */
    public String getFieldName()
    {
        // For example, "dc_date_issued", or "dc_title" without a qualifier.
        return schema + "_" + element + ((qualifier == null) ? "" : "_" + qualifier);
    }
}
