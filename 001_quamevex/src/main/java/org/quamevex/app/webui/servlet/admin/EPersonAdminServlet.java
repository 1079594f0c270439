package org.quamevex.app.webui.servlet.admin;

import java.sql.SQLException;
import java.util.Hashtable;

import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;

/**
 * Administration of e-people; the upload of e-person lists uses its update
 * of one e-person.
 */
public class EPersonAdminServlet extends DSpaceServlet
{
    /**
     * Set an e-person's details from the data of one row and write them.
     *
     * @param data
     *            "email", "firstname", "lastname", "netid", "dept",
     *            "password" (set when not empty) and "can_log_in" (Boolean);
     *            a missing key leaves that detail alone
     * @return false, writing nothing, when another e-person has the address
     */
    public boolean updateEperson(Context context, EPerson e, Hashtable data)
            throws SQLException
    {
        String email = (String) data.get("email");
        // The check comes before any change, so a clash leaves e untouched. The address already
        // belonging to e itself is not a clash.
        EPerson other = EPerson.findByEmail(context, email);
        if (other != null && other.getID() != e.getID())
        {
            return false;
        }
        if (email != null)
        {
            // The address is stored trimmed.
            e.setEmail(email.trim());
        }
        if (data.get("firstname") != null)
        {
            e.setFirstName((String) data.get("firstname"));
        }
        if (data.get("lastname") != null)
        {
            e.setLastName((String) data.get("lastname"));
        }
        if (data.get("netid") != null)
        {
            e.setNetid((String) data.get("netid"));
        }
        if (data.get("dept") != null)
        {
            e.setDept((String) data.get("dept"));
        }
        String password = (String) data.get("password");
        // A blank password keeps the current one. Spaces around a password are dropped before it
        // is set.
        if (password != null && password.trim().length() > 0)
        {
            e.setPassword(password.trim());
        }
        if (data.get("can_log_in") != null)
        {
            // The value must be a Boolean, because any other type fails the cast.
            e.setCanLogIn(((Boolean) data.get("can_log_in")).booleanValue());
        }
        // All changes are written together in this one update.
        e.update();
        return true;
    }
}
