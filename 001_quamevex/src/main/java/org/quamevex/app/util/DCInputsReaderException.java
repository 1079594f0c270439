package org.quamevex.app.util;

/**
 * An input forms file could not be read.
 */
public class DCInputsReaderException extends Exception
{
    /**
     * @param cause
     *            the failure of the reading
     */
    public DCInputsReaderException(Throwable cause)
    {
        // The cause is kept, so its message and stack trace reach whoever logs this exception.
        super(cause);
    }
}
