package org.quamevex.core;

import java.io.File;
import java.util.Locale;

/**
 * Files of the configuration chosen by locale.
 */
public class I18nUtil
{
    /**
     * Get the input forms file for a locale: input-forms_&lt;locale&gt;.xml in
     * &lt;dspace.dir&gt;/config, else the one for the locale's language alone,
     * else input-forms.xml.
     *
     * @return the path of the file
     */
    public static String getInputFormsFileName(Locale locale)
    {
        String base = ConfigurationManager.getProperty("dspace.dir") + File.separator
                + "config" + File.separator + "input-forms";
        // Most specific first. For zh_CN it tries input-forms_zh_CN.xml, then input-forms_zh.xml.
        for (String suffix : new String[] { "_" + locale, "_" + locale.getLanguage() })
        {
            File f = new File(base + suffix + ".xml");
            if (f.exists())
            {
                return f.getPath();
            }
        }
        // The fallback path is returned without checking that the file exists.
        return base + ".xml";
    }
}
