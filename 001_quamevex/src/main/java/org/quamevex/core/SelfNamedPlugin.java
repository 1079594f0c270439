package org.quamevex.core;

/**
 * Base class for plugins that carry their own instance name.
 *
 */

public abstract class SelfNamedPlugin
{
    // instance name of this plugin.
    // This should only ever be accessed by the getPluginInstanceName() and
    // setPluginInstanceName() methods in this class!
    private String myName = null;

    /**
     * Static, so subclasses hide this rather than override it. The base version always returns
     * null.
     */
    public static String[] getPluginNames() {
        return null;
    }

    /**
     * Get the instance name of this plugin, or <code>null</code>
     * if no name has been set.
     */
    public String getPluginInstanceName()
    {
        return myName;
    }

    /**
     * Set the name of this Plugin.
     */
    protected void setPluginInstanceName(String myName)
    {
        this.myName = myName;
    }
}
