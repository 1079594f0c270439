/*
 * Servlet filter that lets a request through when the user is a site administrator or owns the
 * item, collection or community the request targets, and otherwise shows an authorization error
 * page. The target comes first from request attributes, then from the collection_id and
 * community_id parameters. A user not yet in the context goes through authentication first. A
 * database failure aborts the context and shows an internal error page.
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
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

/**
 * Class representing a filter method, this method enables access to item
 * deposit for admin or the owners of the requested object
 */
public class AdminOnlyFilter implements Filter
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
        // Attributes are checked in the order item, collection, community, and the first non-null
        // one wins. The casts throw ClassCastException if an attribute holds another type.
        DSpaceObject obj = ((hrequest
                .getAttribute("filter_item") != null) ? (Item) hrequest
                .getAttribute("filter_item") : null);

        if (obj == null)
        {
            obj = ((hrequest.getAttribute("filter_collection") != null) ? (Collection) hrequest
                    .getAttribute("filter_collection")
                    : null);
        }
        
        if (obj == null)
        {
            obj = ((hrequest.getAttribute("filter_community") != null) ? (Community) hrequest
                    .getAttribute("filter_community")
                    : null);
        }

        try
        {
            // Obtain context
            context = UIUtil.obtainContext(hrequest);

            // Set encoding format to UTF-8
            hrequest.setCharacterEncoding("UTF-8");

            if (obj == null)
            {
                // Parameters are read only when no attribute supplied an object. When both ids are
                // positive, the community lookup runs second and replaces the collection:
                // collection_id=3 with community_id=7 checks ownership of community 7.
                // Non-positive ids leave obj null.
                int collection_id = UIUtil.getIntParameter(hrequest,
                        "collection_id");

                int community_id = UIUtil.getIntParameter(hrequest,
                        "community_id");

                if (collection_id > 0)
                {
                    obj = Collection.find(context, collection_id);
                }

                if (community_id > 0)
                {
                    obj = Community.find(context, community_id);
                }
            }

            // Just check if there is already a eperson in the context, this
            // would indicate a previous login
            // which wound't invoke startAuthentication
            if ((context.getCurrentUser() != null)
                    || Authenticate.startAuthentication(context, hrequest,
                            hresponse, "admin"))
            {
                // Admins pass whether or not a target object was found. When startAuthentication
                // returns false, none of these branches runs and the request is not passed on, but
                // the context is still completed.
                if (AuthorizeManager.isAdmin(context))
                {
                    // user is Admin, so continue
                    chain.doFilter(hrequest, hresponse);

                }
                else if (obj != null)
                {

                    // Ownership is checked only against the single object resolved above.
                    if (AuthorizeManager.isOwner(context, obj))
                    {
                        // user is owner, so continue
                        chain.doFilter(hrequest, hresponse);
                    }
                    else
                    {
                        // show JSP
                        log.info(LogManager.getHeader(context, "admin_only", ""));
                        // Non-owners are logged and get the error page instead of the chain.
                        JSPManager.showAuthorizeError(hrequest, hresponse, null);
                    }

                }
                else
                {
                    // show JSP
                    log.info(LogManager.getHeader(context, "admin_only", ""));
                    // With no admin rights and no target object to check ownership of, access is
                    // refused.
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

            // If obtainContext itself threw, context is still null here, so abort runs only on a
            // context that exists and is still valid.
            if (context != null && context.isValid())
            {
                context.abort();
            }

            // The error page replaces the chain, so the request never reaches the protected
            // resource.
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
