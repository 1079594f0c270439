package org.quamevex.core;

/**
 * This unchecked exception should be the last resort when component
 * instantiation fails.
 *
 */
public class PluginInstantiationException extends RuntimeException
{
    /**
     * Construct an exception with the given descriptive message.
     *
     * @param msg descriptive message.
     */
    public PluginInstantiationException(String msg)
    {
        super(msg);
    }

    /**
     * Construct an exception with the given descriptive message and a
     * nested exception.
     *
     * @param msg descriptive message.
     * @param cause nested exception.
     */
    public PluginInstantiationException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    /**
     * The message comes from the cause: its toString, or null when the cause is null.
     */
    public PluginInstantiationException(Throwable cause)
    {
        super(cause);
    }
}
