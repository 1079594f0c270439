package org.quamevex.app.webui.util;

import java.io.File;
import java.util.List;

import org.quamevex.app.util.DCInputSet;
import org.quamevex.app.util.DCInputsReaderException;
import org.quamevex.core.ConfigurationManager;

/**
 * The input forms file of the web pages: config/input-forms.xml of
 * dspace.dir, or a file named by its path (such as a locale's own file),
 * read as the describe step reads it.
 */
public class DCInputsReader extends org.quamevex.app.util.DCInputsReader
{
    /** The path of the file read */
    private String defsFile;

    /**
     * Read config/input-forms.xml.
     */
    public DCInputsReader() throws DCInputsReaderException
    {
        // The default path is built from dspace.dir. On a Unix-like system, "/dspace" gives
        // "/dspace/config/input-forms.xml".
        this(getDefaultFile());
    }

    /**
     * Read an input forms file.
     *
     * @param path
     *            the path of the file
     */
    public DCInputsReader(String path) throws DCInputsReaderException
    {
        super(path);
        // The path is set only after the parent constructor has read the file without throwing.
        defsFile = path;
    }

    /**
     * @return the path of the file read
     */
    public String getDefsFile()
    {
        return defsFile;
    }

    /**
     * @param formName
     *            a collection handle, or "default"
     * @return the fields of the form's first document type
     */
    public DCInputSet getInputs(String formName)
    {
        List<String> types = getTypesListforCollection(formName);
        // A form with no document types is asked for with type "".
        return getInputs(formName, types.isEmpty() ? "" : types.get(0));
    }

    private static String getDefaultFile()
    {
        return ConfigurationManager.getProperty("dspace.dir") + File.separator
                + "config" + File.separator + "input-forms.xml";
    }
}
