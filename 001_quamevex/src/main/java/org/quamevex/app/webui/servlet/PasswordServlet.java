/*
 * Logs users in by e-mail and password, and logs them out. A POST checks the credentials through
 * AuthenticationManager; on success it records the user and redirects to the kept request. A GET
 * ends the session and redirects home.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.webui.util.Authenticate;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;
import org.quamevex.eperson.AuthenticationManager;
import org.quamevex.eperson.AuthenticationMethod;

/**
 * Handles the form of /login/password.jsp: logs the user in by e-mail and
 * password and resumes the interrupted request; GET logs the user out.
 */
public class PasswordServlet extends DSpaceServlet
{
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // Clears the context's user and invalidates the whole session, which drops the stored user
        // id and any kept interrupted URL.
        Authenticate.loggedOut(context, request);
        response.sendRedirect(request.getContextPath() + "/");
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        int status = AuthenticationManager.authenticate(context,
                request.getParameter("login_email"),
                request.getParameter("login_password"), null, request);
        if (status == AuthenticationMethod.SUCCESS)
        {
            // Stores the context's current user in the session, so later requests count as logged
            // in.
            Authenticate.loggedIn(context, request, context.getCurrentUser());
            Authenticate.resumeInterruptedRequest(request, response);
        }
        else
        {
            // The failing status code goes to the form so the page can show why the login failed.
            request.setAttribute("login.error", Integer.valueOf(status));
            JSPManager.showJSP(request, response, "/login/password.jsp");
        }
    }
}
