package org.quamevex.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Reads the configuration file dspace.cfg. The file is the one given to
 * loadConfig, else the one the system property
 * <code>dspace.configuration</code> names, else
 * <code>001_quamevex/config/dspace.cfg</code> under the working folder.
 */
public class ConfigurationManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(ConfigurationManager.class);

    /** The configuration file used when no other is named */
    private static final String DEFAULT_CONFIG = "001_quamevex/config/dspace.cfg";

    /** The loaded properties */
    private static Properties properties = null;

    /**
     * Load the configuration from a file, unless it is loaded already.
     *
     * @param configFile
     *            the file, or null for the default
     */
    public static synchronized void loadConfig(String configFile)
    {
        // Only the first successful load counts. Later calls, even ones naming another file, keep
        // the loaded properties.
        if (properties != null)
        {
            return;
        }
        if (configFile == null)
        {
            // The system property dspace.configuration wins over the default, which is a path
            // relative to the working folder.
            configFile = System.getProperty("dspace.configuration", DEFAULT_CONFIG);
        }
        // Filled into a fresh object and published only at the end. A failed read leaves
        // properties null, so a later call tries again.
        Properties loaded = new Properties();
        try
        {
            InputStream in = new FileInputStream(configFile);
            try
            {
                // Read through a UTF-8 Reader, because Properties.load on a plain stream would
                // decode the file as ISO-8859-1.
                loaded.load(new InputStreamReader(in, "UTF-8"));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            log.fatal("Can't load configuration " + configFile, e);
            // A missing or unreadable file stops the caller with an unchecked exception rather
            // than running with no settings.
            throw new IllegalStateException("Can't load configuration " + configFile + ": " + e);
        }
        properties = loaded;
    }

    /**
     * @return the value of a property, trimmed, or null when it is not set
     */
    public static String getProperty(String property)
    {
        // Loads the default file on first use, so callers need not call loadConfig themselves.
        loadConfig(null);
        String value = properties.getProperty(property);
        return (value == null) ? null : value.trim();
    }

    /**
     * @return the value of an int property, or 0 when it is not set or not a
     *         number
     */
    public static int getIntProperty(String property)
    {
        String value = getProperty(property);
        try
        {
            // "  42 " is trimmed by getProperty and gives 42. "4k" or an unset property gives 0,
            // so 0 cannot tell unset from a real 0.
            return (value == null) ? 0 : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            log.warn("Not a number: " + property + " = " + value);
            return 0;
        }
    }

    /**
     * @return true when the property is "true" or "yes"
     */
    public static boolean getBooleanProperty(String property)
    {
        String value = getProperty(property);
        // Case is ignored, so "TRUE" and "Yes" count. "1" or "on" give false.
        return value != null
                && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
    }

    /**
     * Set a property for the running program. The file is not changed.
     */
    public static void setProperty(String property, String value)
    {
        loadConfig(null);
        // Changes the value every later getProperty call in this process sees.
        properties.setProperty(property, value);
    }

    /**
     * @param template
     *            the name of a file in <code>&lt;dspace.dir&gt;/config/emails/</code>
     * @return a new e-mail made from the template
     */
    public static Email getEmail(String template) throws IOException
    {
        return new Email(new java.io.File(getProperty("dspace.dir") + "/config/emails/" + template));
    }

    /**
     * @param locale
     *            the locale of the reader; one text serves every locale
     * @return the text of the submission licence,
     *         <code>&lt;dspace.dir&gt;/config/default.license</code>
     */
    public static String getDefaultSubmissionLicense(String locale)
            throws IOException
    {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                getProperty("dspace.dir"), "config", "default.license")), "UTF-8");
    }
}
