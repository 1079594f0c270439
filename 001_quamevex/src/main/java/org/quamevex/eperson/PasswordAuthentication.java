package org.quamevex.eperson;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.core.Context;

/**
 * Authentication by e-mail address and password, checked against the
 * e-person's stored password.
 */
public class PasswordAuthentication implements AuthenticationMethod
{
    /**
     * Anyone may register with a password.
     */
    public boolean canSelfRegister(Context context, HttpServletRequest request,
            String username) throws SQLException
    {
        // Self-registration is allowed for any address.
        return true;
    }

    /**
     * Nothing to set on a new e-person.
     */
    public void initEPerson(Context context, HttpServletRequest request,
            EPerson eperson) throws SQLException
    {
    }

    /**
     * Passwords may be set.
     */
    public boolean allowSetPassword(Context context,
            HttpServletRequest request, String username) throws SQLException
    {
        return true;
    }

    /**
     * A password is always asked for.
     */
    public boolean isImplicit()
    {
        return false;
    }

    /**
     * No special groups.
     */
    public int[] getSpecialGroups(Context context, HttpServletRequest request)
    {
        // An empty array adds no groups beyond the e-person's own.
        return new int[0];
    }

    /**
     * Check the password of the e-person with the e-mail address; on
     * SUCCESS the e-person becomes the context's current user.
     */
    public int authenticate(Context context, String username, String password,
            String realm, HttpServletRequest request) throws SQLException
    {
        // A missing username or password fails before any lookup.
        if (username == null || password == null)
        {
            return BAD_ARGS;
        }
        EPerson eperson = EPerson.findByEmail(context, username);
        if (eperson == null)
        {
            return NO_SUCH_USER;
        }
        // A disabled account returns BAD_ARGS, not BAD_CREDENTIALS, and its password is never
        // checked.
        if (!eperson.canLogIn())
        {
            return BAD_ARGS;
        }
        // This check comes before the password, so such an e-person can't log in here even with
        // the right password.
        if (eperson.getRequireCertificate())
        {
            return CERT_REQUIRED;
        }
        if (!eperson.checkPassword(password))
        {
            return BAD_CREDENTIALS;
        }
        // The current user is set only on SUCCESS; every failing path leaves the context as it
        // was.
        context.setCurrentUser(eperson);
        return SUCCESS;
    }

    /**
     * No login page of its own.
     */
    public String loginPageURL(Context context, HttpServletRequest request,
            HttpServletResponse response)
    {
        return null;
    }

    /**
     * The title of the password login.
     */
    public String loginPageTitle(Context context)
    {
        return "Password";
    }
}
