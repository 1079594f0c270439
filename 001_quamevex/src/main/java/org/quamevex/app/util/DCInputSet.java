package org.quamevex.app.util;

import java.util.List;

/**
 * The input form of a document type: the type and its fields.
 */
public class DCInputSet
{
    private String type;

    private List<DCInput> inputs;

    /**
     * @param type
     *            the document type
     * @param inputs
     *            its fields
     */
    public DCInputSet(String type, List<DCInput> inputs)
    {
        this.type = type;
        // The list is kept as given, so later changes by the caller show through getInputs.
        this.inputs = inputs;
    }

    /**
     * @return the document type
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the fields, in the order of the forms file
     */
    public List<DCInput> getInputs()
    {
        return inputs;
    }
}
