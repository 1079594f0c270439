/*
 * Decides for each request whether the client address is blocked, using files named after
 * addresses under dspace.dir in filter/block. Requests whose path inside the application starts
 * with an excluded folder or ends with an excluded extension go straight down the chain. For other
 * requests, getMatchFile finds an exact or wildcard file, and a file for the exact address
 * overrides it. The chosen file's url and reason properties, or its raw text, set the scope and
 * the message. Blocked requests get the block error page and the others continue; any exception
 * aborts the context and shows the internal error page.
 */
package org.quamevex.app.webui.filter;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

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
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.core.PropertyManager;
import org.quamevex.core.file.FReader;

public class IPBlockFilter implements Filter
{
    private static Logger log = Logger.getLogger(RegisteredOnlyFilter.class);

    public void init(FilterConfig config)
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws ServletException, IOException
    {
        // block becomes true only when a matching block file exists, and doFilter becomes false
        // for excluded paths.
        boolean block = false;
        boolean doFilter = true;
        String strMsg = "";

        HttpServletRequest hrequest = (HttpServletRequest) request;
        HttpServletResponse hresponse = (HttpServletResponse) response;

        // get the exclude filter list
        String excludePath = "/image;.css;/jscript";
        // A path (within the application) starting with a folder such as "/image", or ending
        // with an extension such as ".css", skips the block check entirely.
        String path = hrequest.getRequestURI().substring(hrequest.getContextPath().length());
        // An entry that starts with "/" is a path prefix and any other entry is a suffix; an empty
        // entry from a doubled ";" fails the length check and is skipped. For example
        // "/image/logo.png" matches "/image" and "/css/site.css" matches ".css".
        String[] excludes = excludePath.split(";");
        for (int i=0; i<excludes.length; i++)
        {
            String exclude = (excludes[i] != null ? excludes[i] : "");
            if (exclude.length() > 0 && (exclude.startsWith("/") ? path.startsWith(exclude) : path.endsWith(exclude)))
            {
                doFilter = false;
                break;
            }
        }
        
        if (doFilter)
        {
            Context context = null;
            try
            {
               context = UIUtil.obtainContext(hrequest);
               String block_path = ConfigurationManager.getProperty("dspace.dir") + File.separator + "filter" + File.separator + "block";
               String remoteAddr = hrequest.getRemoteAddr();
               String block_url = "";

               File f;
 
               f = getMatchFile(remoteAddr, block_path);
               if(f != null && f.exists())
               {
                  block = true;
               }
               
               // compare request.getRemoteAddr() with /dspace/filter/block/*
               if(remoteAddr.length() > 0)
               {
                  // A file for the exact address replaces any wildcard match found above, so its
                  // properties decide the url and the reason.
                  File exactFile = new File(block_path + File.separator + remoteAddr);
                  if (exactFile.exists())
                  {
                     f = exactFile;
                     block = true;
                  }
               }

               // read the block file
               if(f != null && f.exists())
               {
                   Hashtable hash;
                   hash = PropertyManager.readProperties(f.getPath());
                   // When the property table is null or empty, the file is treated as plain text
                   // and its whole content becomes the message, read by FReader with "<br>" as the
                   // second argument.
                   if(hash != null && hash.size()>0)
                   {
                       block_url = (hash.get("url") != null ? hash.get("url").toString() : "");
                       strMsg = (hash.get("reason") != null ? hash.get("reason").toString() : "");
                   }
                   else // if the block file doesn't define any properties
                   {
                       strMsg = new FReader().readFileContent(f.getPath(), "<br>").toString();
                
                   }
                   System.out.println("reason=" + strMsg);
               }
               
               // only block requests to the configured url (if any)
               if(block && block_url.length() > 0)
               {
                   // The url property limits the block to request URIs that start with it. It is
                   // compared with the full URI including the context path, unlike the exclude
                   // list.
                   if(!hrequest.getRequestURI().toString().startsWith(block_url))
                   {
                       block = false;
                   }
               }
               
               if (!block)
               {
            	   chain.doFilter(hrequest, hresponse);
               }
               else  // user is blocked 
               {
                   log.info(LogManager.getHeader(context, "ip-block"
                           + hrequest.getRemoteAddr(), ""));
                  
                  JSPManager.showBlockError(hrequest, hresponse,  strMsg);
               }
               // The context is completed after either the chain or the block page has run, so it
               // covers any downstream processing.
               context.complete();
            }
            catch (Exception se)
            {
                log.warn(LogManager.getHeader(context, "ip_block_error", se
                        .toString()), se);

                // context is still null if obtainContext itself threw, so it is checked before
                // abort is called.
                if (context != null && context.isValid())
                {
                    context.abort();
                }

                JSPManager.showInternalError(hrequest, hresponse);
            }
        }
        else
        {
            // Excluded paths pass through without obtaining a context or reading any block file.
            chain.doFilter(hrequest, hresponse); 
        }
    }

    public void destroy()
    {
    }

    
    private File getMatchFile(String remoteAddr, String folder_path)
    {
        File f = null;
        File tmpFile = null;
        String strCompare = remoteAddr;
        String str = strCompare;
 
        // first, check if there is a match for the full IP
        tmpFile = new File(folder_path + "/" + strCompare);
        if(tmpFile.exists())
        {
            f = tmpFile;
            return f;
        }
         
        //now let's decrease the ip segments one at the time
        for(int i = 1; i < 3; i++)
        {
           if(f == null)
           {
               // Drops the last dot-separated segment; if there is no "." or the only one is at
               // position 0, the string is cut to empty.
               strCompare = strCompare.substring(0, (strCompare.lastIndexOf(".")>0 ? strCompare.lastIndexOf(".") : 0));
               if(str.equals(strCompare)) {  // exit when no more matching segments appear
                  return f; 
               }
               str = strCompare;

               // One "._" per removed segment keeps four parts in the name, so at i=2 the prefix
               // 10.1 becomes 10.1._._.
               for(int j = 0; j < i; j++){ // add as many wildcards as segments were removed
                  str = str + "._";
               }
               
               tmpFile = new File(folder_path + "/" + str);
               if(tmpFile.exists())
               {
                    f = tmpFile;
               }
           }
        }
        return f;
    }

}
