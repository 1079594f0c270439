package org.quamevex.authorize;

/**
 * Thrown when the current user may not perform an action.
 */
public class AuthorizeException extends Exception
{
    /**
     * @param message
     *            what was refused
     */
    public AuthorizeException(String message)
    {
        // authorizeAction puts the action, the object and the user in this message.
        super(message);
    }
}
