package org.quamevex.content.packager;

/**
 * A package that cannot be read or written.
 */
public class PackageException extends Exception
{
    /**
     * @param message
     *            what went wrong
     */
    public PackageException(String message)
    {
        super(message);
    }

    /**
     * @param cause
     *            the exception that stopped the package
     */
    public PackageException(Exception cause)
    {
        // The message becomes cause.toString(), and the cause is kept for its stack trace.
        super(cause);
    }
}
