/*
 * Lets a request through only when the context already has a current user or
 * Authenticate.startAuthentication returns true; otherwise the chain is not called. The context is
 * completed in either case. A SQLException aborts the context and shows the internal error page.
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
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

public class RegisteredOnlyFilter implements Filter
{
    private static Logger log = Logger.getLogger(RegisteredOnlyFilter.class);

    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws ServletException, IOException
    {
        Context context = null;

        HttpServletRequest hrequest = (HttpServletRequest) request;
        
        HttpServletResponse hresponse = (HttpServletResponse) response;

        try
        {
           context = UIUtil.obtainContext(hrequest);
           // The current user is checked first, so authentication starts only for anonymous
           // requests.
           if(context.getCurrentUser() != null || Authenticate.startAuthentication(context,hrequest,hresponse))
           {
        	   chain.doFilter(hrequest, hresponse);
           }
           context.complete();
        }
        catch (SQLException se)
        {
            // Only SQLException is handled here; other exceptions leave the filter without the
            // context being completed or aborted.
            log.warn(LogManager
                    .getHeader(context, "database_error", se.toString()), se);
            // context is still null if obtainContext failed, so it is checked before abort is
            // called.
            if (context != null && context.isValid())
            {
                context.abort();
            }
            JSPManager.showInternalError(hrequest, hresponse);
        }
    }

    public void destroy()
    {
    }
    
}
