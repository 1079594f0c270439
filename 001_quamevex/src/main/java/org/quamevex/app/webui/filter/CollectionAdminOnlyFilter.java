/*
 * Servlet filter that admits a signed-in user who holds ADMIN rights on the collection or
 * community named by the collection_id and community_id parameters. It also admits a user when
 * Collection.findAuthorized with a null community returns at least one collection for ADMIN, and
 * otherwise shows an authorization error page. The checks run in that order and stop at the first
 * success. Users not yet in the context go through authentication first. A database error aborts
 * the context and shows an internal error page.
 */
package org.quamevex.app.webui.filter;

import java.io.IOException;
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
import org.quamevex.app.webui.util.Authenticate;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

/**
 * Class representing a filter method, this method enables access to collection
 * deposit for admin or the community Admins
 */
public class CollectionAdminOnlyFilter implements Filter
{
    /** logging */
    private static Logger log = Logger.getLogger(RegisteredOnlyFilter.class);

    /**
     * Initialise filter
     */
    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest request, 
            ServletResponse response, FilterChain chain)
            throws ServletException, IOException
    {
        Context context = null;
        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;

        try
        {
            // Obtain context
            context = UIUtil.obtainContext(hrequest);


            // Both ids are read before authentication; only positive ids trigger a lookup below.
            int collection_id = UIUtil.getIntParameter(hrequest,
                    "collection_id");

            int community_id = UIUtil.getIntParameter(hrequest,
                    "community_id");

            // Just check if there is already a eperson in the context, this
            // would indicate a previous login
            // which wound't invoke startAuthentication
            if ((context.getCurrentUser() != null)
                    || Authenticate.startAuthentication(context, hrequest,
                            hresponse, "admin"))
            {   
                // Set by the first check that succeeds, and each later check runs only while it is
                // still false. An admin of collection 3, for example, never reaches the community
                // or findAuthorized queries.
                boolean authorized = false;
                
                // action 11 is the admin action
                if (collection_id > 0)
                {
                    Collection coll = Collection.find(context,collection_id);
                    // An id that matches no collection gives null and fails this check instead of
                    // throwing.
                    if (coll != null
                            && AuthorizeManager.authorizeActionBoolean(context,
                                    coll,Constants.ADMIN)) {
                        authorized = true;
                    }
                }
                
                if (!authorized && community_id > 0)
                {
                    Community comm = Community.find(context,community_id);
                    if (comm != null
                            && AuthorizeManager.authorizeActionBoolean(context,
                                    comm,Constants.ADMIN)) {
                        authorized = true;
                    }
                }
                
                // Fallback for requests with no usable ids or no rights on them: holding ADMIN on
                // any collection returned here is enough.
                if (!authorized &&
                        Collection.findAuthorized(context,null,Constants.ADMIN,hrequest).length > 0) {
	                      authorized = true;
                }

	            // When startAuthentication returned false, none of this block runs and the request
	            // is not passed on, though the context is still completed.
	            if (authorized)
	                {
	                    // user is administrator for some collection, so continue
	                    chain.doFilter(hrequest, hresponse);
	    
	                }
	                else 
	                {
	                    // show JSP
	                    log.info(LogManager.getHeader(context, "collection_admin_only", ""));
	                    JSPManager.showAuthorizeError(hrequest, hresponse, null);
	                }
            }

            // Complete the context
            context.complete();
        }
        catch (SQLException se)
        {
            log.warn(LogManager.getHeader(context, "database_error", se
                    .toString()), se);

            // Reached on any database failure, including one from obtainContext while context is
            // still null; abort runs only on a context that exists and is still valid.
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
