/*
 * Takes an integer "act" request parameter and, for the job actions, builds a command line that
 * runs one or two maintenance classes through the dsrun script in the installation's bin
 * directory. It passes that command with a type tag, the current user and a locale to
 * Job.generateTask, then forwards to the action response page. GET requests go through the same
 * handler as POST. The "job" request attribute carries a message key for the page, and SHOW_INDEX
 * only forwards to the index generation form.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.job.Job;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;

public class JobProcessServlet extends DSpaceServlet
{

    /**
     * Values of the "act" parameter; each one selects one case in doDSPost.
     */
    public static final int GENERATE_INDEX_ALL   = 1;
    public static final int GENERATE_INDEX_BROWSE   = 2;
    public static final int GENERATE_INDEX_DSINDEXER   = 3;
    public static final int SHOW_INDEX   = 4;
    public static final int PARSER = 5;
	
	
    private static Logger log = Logger.getLogger(JobProcessServlet.class);

    protected void doDSGet(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
    	doDSPost(c, request, response);
    }

    protected void doDSPost(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {

        // An act value that matches none of the constants runs no case, so this method forwards
        // nothing.
        final int action = UIUtil.getIntParameter(request, "act");
        
        // Default message key; every job case replaces it, while SHOW_INDEX leaves it as is.
        request.setAttribute("job", "jsp.index.generate.title");
        
        String strCommand = "";
        // For example, with dspace.dir set to /srv/app on a Unix host this yields
        // "/srv/app/bin/dsrun ", to which each case appends a class name and its arguments.
        final String strCommandPrefix = ConfigurationManager.getProperty("dspace.dir")+File.separator+"bin"+File.separator+"dsrun ";
        try
        {
	        switch (action)
	        {
		    case GENERATE_INDEX_ALL: //generate all
			request.setAttribute("job", "jsp.index.generate.all");
			strCommand = strCommandPrefix +" org.quamevex.browse.InitializeBrowse ";
			// NewJobScan splits the command string on ";" and runs both in turn.
			strCommand += ";";
			strCommand += strCommandPrefix +" org.quamevex.search.DSIndexer ";
			
			doAction(c, request, response, strCommand, "indexall");
	
			JSPManager.showJSP(request, response,
			       "/job/action_response.jsp");
			break;
		case GENERATE_INDEX_BROWSE : //generate browse
			strCommand = strCommandPrefix +" org.quamevex.browse.InitializeBrowse -n";
			request.setAttribute("job", "jsp.index.generate.browse");
			doAction(c, request, response, strCommand, "index_browse");
			JSPManager.showJSP(request, response,
		       "/job/action_response.jsp");
			break;
		case GENERATE_INDEX_DSINDEXER: //generate dsindexer
			strCommand = strCommandPrefix +" org.quamevex.search.DSIndexer ";
			request.setAttribute("job", "jsp.index.generate.dsindexer");
			doAction(c, request, response, strCommand, "index_dsindexer");
			JSPManager.showJSP(request, response,
		       "/job/action_response.jsp");
			break;
		case SHOW_INDEX: //index show
			JSPManager.showJSP(request, response,
		       "/job/index_generate.jsp");
			break;
		case PARSER :  
			strCommand = strCommandPrefix +" org.quamevex.app.mediafilter.MediaFilterManager ";
			request.setAttribute("job", "jsp.index.generate.parser");
			doAction(c, request, response, strCommand, "index_parser");
			JSPManager.showJSP(request, response,
			  "/job/action_response.jsp");
			break;
	        }
        }catch(Exception e){
        	// Any exception thrown before forwarding is only logged, so in that case no page is
        	// forwarded from this method.
        	log.error("doAction error:"+e.toString());
        }

   }
    
    private void doAction(Context context, HttpServletRequest request,
    		HttpServletResponse response,
    		String strCommand, String type) throws ServletException, IOException, Exception
    {
    	// The locale comes from the "locale" request parameter, else from the session attribute of
    	// that name, else from the locale.default configuration property.
    	String strLocale = (request.getParameter("locale") != null)? request.getParameter("locale"): 
    		(	(request.getSession().getAttribute("locale")!=null)?request.getSession().getAttribute("locale").toString():ConfigurationManager.getProperty("locale.default"));
    	
    	EPerson user = context.getCurrentUser();
		// The type string passed here differs per action, for example "indexall" for the combined
		// browse and search rebuild.
		Job.generateTask(strCommand, type, user, strLocale);
    }
}
