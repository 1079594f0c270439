package org.quamevex.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Reads a properties file (UTF-8) into a table.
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
                properties.load(new InputStreamReader(in, "UTF-8"));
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
