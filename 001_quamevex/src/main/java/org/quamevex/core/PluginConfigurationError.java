package org.quamevex.core;

/**
 * Thrown by plugin manager if there is a configuration error,
 * such as missing keys or duplicate plugin names.
 * 
 */

public class PluginConfigurationError
        extends Error
{
    /**
     * Constructs an <code>PluginConfigurationError</code> with the
     * specified detail message.
     *
     * @param   message   the detail message.
     */
    public PluginConfigurationError(String message)
    {
        // This is an Error, so catch (Exception) blocks pass it through and no throws clause is
        // needed.
        super(message);
    }
}
