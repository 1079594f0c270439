package org.quamevex.eperson;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.PluginInstantiationException;

/**
 * Runs the AuthenticationMethod classes named, comma-separated, in the
 * configuration key
 * <code>plugin.sequence.org.quamevex.eperson.AuthenticationMethod</code>.
 */
public class AuthenticationManager
{
    /**
     * Let every method initialize a new e-person.
     */
    public static void initEPerson(Context context, HttpServletRequest request,
            EPerson eperson) throws SQLException
    {
        for (AuthenticationMethod method : methods())
        {
            method.initEPerson(context, request, eperson);
        }
    }

    /**
     * Try the methods in turn until one accepts the credentials.
     *
     * @return AuthenticationMethod.SUCCESS, or else the lowest code the
     *         methods returned
     */
    public static int authenticate(Context context, String username,
            String password, String realm, HttpServletRequest request)
            throws SQLException
    {
        // The codes start at BAD_ARGS, so a method's code counts only when it is lower than that.
        int best = AuthenticationMethod.BAD_ARGS;
        for (AuthenticationMethod method : methods())
        {
            // The order of the sequence matters. The first method to return SUCCESS wins, and the
            // methods after it are not asked.
            int result = method.authenticate(context, username, password, realm, request);
            if (result == AuthenticationMethod.SUCCESS)
            {
                return result;
            }
            best = Math.min(best, result);
        }
        return best;
    }

    /** New instances of the configured methods */
    private static AuthenticationMethod[] methods()
    {
        // The key must be set. The names are trimmed, so "A, B" works. Fresh instances are made on
        // every call, so no method keeps state between calls.
        String[] names = ConfigurationManager.getProperty(
                "plugin.sequence.org.quamevex.eperson.AuthenticationMethod").split(",");
        AuthenticationMethod[] methods = new AuthenticationMethod[names.length];
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                // Each class needs a public no-argument constructor. Any failure, including a
                // class that is not an AuthenticationMethod, becomes a
                // PluginInstantiationException.
                methods[i] = (AuthenticationMethod) Class.forName(names[i].trim()).newInstance();
            }
            catch (Exception e)
            {
                throw new PluginInstantiationException("Can't make authentication method "
                        + names[i], e);
            }
        }
        return methods;
    }
}
