/*
 * Package validation failure, built from either a message or another exception, each passed to
 * PackageException.
 */
package org.quamevex.content.packager;

public class PackageValidationException extends PackageException
{
    public PackageValidationException(String message)
    {
        super(message);
    }

    public PackageValidationException(Exception e)
    {
        super(e);
    }
}
