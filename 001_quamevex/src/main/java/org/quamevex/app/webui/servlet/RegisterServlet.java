package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * The link of the registration mail, <code>/register?token=...</code>
 * (AccountManager.sendRegistrationInfo): GET shows the form to set a
 * password (/register/new-password.jsp); its POST sets the password of the
 * e-person with the token's address, lets the e-person log in, removes the
 * token and shows /register/registered.jsp. An unknown or used token shows
 * the invalid-id page.
 */
public class RegisterServlet extends DSpaceServlet
{
    /** log4j category */
    private static Logger log = Logger.getLogger(RegisterServlet.class);

    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // findEPerson has already shown the invalid-id page when it returns null, so nothing more
        // is shown here.
        if (findEPerson(context, request, response) != null)
        {
            JSPManager.showJSP(request, response, "/register/new-password.jsp");
        }
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        EPerson eperson = findEPerson(context, request, response);
        if (eperson == null)
        {
            // The invalid-id page has already been shown.
            return;
        }
        eperson.setPassword(request.getParameter("password"));
        eperson.setCanLogIn(true);
        eperson.update();
        // The token is deleted only after the e-person is updated. Both run in this request's
        // context, which is completed only when the method returns normally, so the link works
        // once.
        DatabaseManager.updateQuery(context, "DELETE FROM registrationdata WHERE token=?",
                request.getParameter("token"));
        log.info(LogManager.getHeader(context, "register_password", "email=" + eperson.getEmail()));
        JSPManager.showJSP(request, response, "/register/registered.jsp");
    }

    /**
     * @return the e-person of the address the token was given to, or null
     *         after showing the invalid-id page
     */
    private EPerson findEPerson(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException
    {
        String token = request.getParameter("token");
        // A request without a token skips the query and ends on the invalid-id page.
        TableRow row = (token == null) ? null : DatabaseManager.querySingle(context,
                "SELECT email FROM registrationdata WHERE token=?", token);
        // A token whose address belongs to no e-person is treated the same as an unknown token.
        EPerson eperson = (row == null) ? null
                : EPerson.findByEmail(context, row.getStringColumn("email"));
        if (eperson == null)
        {
            JSPManager.showJSP(request, response, "/error/invalid-id.jsp");
        }
        return eperson;
    }
}
