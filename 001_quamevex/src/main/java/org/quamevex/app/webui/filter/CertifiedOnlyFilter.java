/*
 * Servlet filter that passes a request on only when its email and password match a row of the
 * email_certify table, and otherwise shows an authorization error page. Credentials come from
 * request parameters, then from request attributes, and default to an empty string. A database
 * failure aborts the context and shows an internal error page.
 */
package org.quamevex.app.webui.filter;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.SQLException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Class representing a filter method, this method only lets through requests
 * whose email and password match an entry of the email_certify table
 */
public class CertifiedOnlyFilter implements Filter
{
    private static Logger log = Logger.getLogger(CertifiedOnlyFilter.class);

    /**
     * Initialize the filter
     */
    public void init(FilterConfig config)
    {
    }

    /**
     * Filter the access by the certified email and password
     */
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws ServletException, IOException
    {
        Context context = null;
        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;
        // Stays false unless a matching row is found, so any path that skips the lookup ends in
        // refusal.
        boolean certified = false;

        try
        {
            // email and password are taken from the parameters, then from the attributes
            String email = request.getParameter("email")!=null?request.getParameter("email"):request.getAttribute("email")!=null?(String)request.getAttribute("email"):"";
            // Neither value can be null after these lines, so the later length and getBytes calls
            // work on every request.
            String password = request.getParameter("password")!=null?request.getParameter("password"):request.getAttribute("password")!=null?(String)request.getAttribute("password"):"";
            
            log.info("user email: " + email);
            
            // Obtain context
            context = UIUtil.obtainContext(hrequest);

            
            // A missing email skips the query and leads straight to the error page.
            if(email.length()>0)
            {
            	String strSQL = "SELECT * FROM email_certify WHERE EMAIL=?";
            	TableRowIterator tri = DatabaseManager.queryTable(context, "email_certify", strSQL, email);
            	// Several rows may share one email; the loop stops at the first row whose stored
            	// password matches.
            	while(tri.hasNext() && !certified)
            	{
            		TableRow row = tri.next();
            		String pass = row.getStringColumn("password");
            		
            		// the rows keep the password as loaded; compare in constant time
            		if(MessageDigest.isEqual(pass.getBytes("UTF-8"), password.getBytes("UTF-8")))
            		{
            			certified = true;
            		}
            	}
            	if(tri!=null)
            		tri.close();
            }

            // Only a matching row lets the request continue down the chain.
            if (certified)
            {
                chain.doFilter(hrequest, hresponse);
            }
            else
            {
                log.info(LogManager.getHeader(context, "admin_only", ""));
                // The error page replaces the chain's response; the context is still completed
                // afterwards.
                JSPManager.showAuthorizeError(hrequest, hresponse, null);
            }

            // Complete the context
            context.complete();
        }
        catch (SQLException se)
        {
            log.warn(LogManager.getHeader(context, "database_error", se
                    .toString()), se);

            // Also reached when the query fails. The context is aborted only if it exists and is
            // still valid, because it stays null when obtainContext threw.
            if (context != null && context.isValid())
            {
                context.abort();
            }

            JSPManager.showInternalError(hrequest, hresponse);
        }
    }

    /**
     * Destroy method for this filter
     */
    public void destroy()
    {
    }

}
