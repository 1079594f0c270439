package org.quamevex.core;

import java.io.File;
import java.util.Arrays;

/**
 * Text and file helpers.
 */
public class Utils
{
    /**
     * Escape the characters &amp; &lt; &gt; and &quot; for HTML.
     */
    public static String addEntities(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The ampersand has to go first, or the ampersands of the entities written after it would
        // be escaped again: "<" would end as "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Escape the characters &amp; &lt; &gt; &quot; and ' for XML.
     */
    public static String addEntitiesXML(String value)
    {
        if (value == null)
        {
            return null;
        }
        return addEntities(value).replace("'", "&apos;");
    }

    /**
     * Turn the XML entities that addEntitiesXML writes back into characters.
     */
    public static String restoreEntitiesXML(String value)
    {
        if (value == null)
        {
            return null;
        }
        // The ampersand entity has to go last, so "&amp;lt;" comes back as "&lt;" and not as "<".
        return value.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Turn the encoded blanks of a query (<code>%20</code>,
     * <code>&amp;nbsp;</code> and the ideographic space) into plain spaces.
     */
    public static String restoreBlank(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("%20", " ").replace("&nbsp;", " ").replace('\u3000', ' ');
    }

    /**
     * Drop a leading byte order mark.
     */
    public static String removeBOM(String value)
    {
        if (value != null && value.startsWith("\uFEFF"))
        {
            return value.substring(1);
        }
        return value;
    }

    /**
     * Drop the characters that XML 1.0 does not allow.
     */
    public static String CheckUnicodeString(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Surrogate halves lie in 0x20 to 0xFFFD and are kept, so characters outside the BMP
            // pass as their pairs. Control characters other than tab, line feed and carriage
            // return are dropped, as are 0xFFFE and 0xFFFF.
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD))
            {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Sort files by name, in place.
     */
    public static void sortFiles(File[] files)
    {
        if (files != null)
        {
            // File.compareTo compares whole path names, with case mattering on Unix but not on
            // Windows.
            Arrays.sort(files);
        }
    }
}
