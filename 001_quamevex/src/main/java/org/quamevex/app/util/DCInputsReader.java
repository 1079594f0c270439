package org.quamevex.app.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads an input forms file (config/input-forms.xml): for each collection,
 * named by its handle, its document types, and for each type the fields of
 * the describe step. The entry with the handle "default" serves the
 * collections without an entry of their own.
 *
 * <pre>
 * &lt;input-forms&gt;
 *   &lt;collection handle="default"&gt;
 *     &lt;type name="Article"&gt;
 *       &lt;field schema="dc" element="title" qualifier="" label="Title" required="true"/&gt;
 * </pre>
 */
public class DCInputsReader
{
    /** The handle of the entry for the collections without one of their own */
    private static final String DEFAULT_COLLECTION = "default";

    /** The input forms of each collection handle, by type in file order */
    private Map<String, Map<String, DCInputSet>> forms = new HashMap<String, Map<String, DCInputSet>>();

    /**
     * Read an input forms file.
     *
     * @param fileName
     *            the path of the file
     */
    public DCInputsReader(String fileName) throws DCInputsReaderException
    {
        try
        {
            Element root = new SAXBuilder().build(new File(fileName)).getRootElement();
            // JDOM returns raw lists, so each child is cast to Element.
            for (Object c : root.getChildren("collection"))
            {
                Map<String, DCInputSet> types = new LinkedHashMap<String, DCInputSet>();
                for (Object t : ((Element) c).getChildren("type"))
                {
                    List<DCInput> inputs = new ArrayList<DCInput>();
                    for (Object f : ((Element) t).getChildren("field"))
                    {
                        Element field = (Element) f;
                        inputs.add(new DCInput(field.getAttributeValue("schema"),
                                field.getAttributeValue("element"), field.getAttributeValue("qualifier"),
                                field.getAttributeValue("label"), "true".equals(field.getAttributeValue("required"))));
                    }
                    String type = ((Element) t).getAttributeValue("name");
                    // When a type name repeats within a collection, its later fields replace the
                    // earlier ones but keep the first position in the order.
                    types.put(type, new DCInputSet(type, inputs));
                }
                // When a collection handle repeats, the later entry replaces the whole earlier
                // one. A missing handle attribute is stored under null.
                forms.put(((Element) c).getAttributeValue("handle"), types);
            }
        }
        catch (JDOMException e)
        {
            // Both parse and read failures reach callers as DCInputsReaderException.
            throw new DCInputsReaderException(e);
        }
        catch (IOException e)
        {
            throw new DCInputsReaderException(e);
        }
    }

    /**
     * @return the document types of the collection, in file order; none when
     *         neither the collection nor "default" has an entry
     */
    public List<String> getTypesListforCollection(String collectionHandle)
    {
        // A new list is returned each time, so callers can change it.
        return new ArrayList<String>(formsFor(collectionHandle).keySet());
    }

    /**
     * @return the input form of the collection for the document type; one
     *         without fields when the collection has no such type
     */
    public DCInputSet getInputs(String collectionHandle, String doctype)
    {
        DCInputSet inputs = formsFor(collectionHandle).get(doctype);
        // Never null: an unknown type gets an empty form carrying the requested name.
        return (inputs != null) ? inputs : new DCInputSet(doctype, new ArrayList<DCInput>());
    }

    /** The entry of the collection, else the default entry, else none */
    private Map<String, DCInputSet> formsFor(String collectionHandle)
    {
        Map<String, DCInputSet> types = forms.get(collectionHandle);
        if (types == null)
        {
            types = forms.get(DEFAULT_COLLECTION);
        }
        // The empty map is made fresh for each call and not stored.
        return (types != null) ? types : new HashMap<String, DCInputSet>();
    }
}
