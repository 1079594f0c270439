package org.quamevex.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads a properties file (UTF-8) into a table, taking only its key=value lines.
 */
public class PropertyManager
{
    /**
     * @param path
     *            the file
     * @return its properties, or null when it can't be read
     */
    public static Hashtable readProperties(String path)
    {
        Properties properties = new Properties();
        try
        {
            InputStream in = new FileInputStream(path);
            try
            {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                {
                    // Only lines shaped like key=value pass, e.g. "  a.b = c" is kept, while "#
                    // x", blank lines and lines written key:value or "key value" are dropped
                    // before Properties sees them.
                    if (line.matches("\\s*[^\\s=:#!]+\\s*=.*"))
                    {
                        text.append(line).append('\n');
                    }
                }
                // The kept lines are loaded as characters from a string, so the UTF-8 decoding
                // done above holds.
                properties.load(new StringReader(text.toString()));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
        return properties;
    }
}
