/*
 * Handles single sign-on login. A request without a "sess" parameter is either redirected to the
 * configured SSO page, carrying the locale, the referer path and a return link, or shown the
 * password login page. A request with "sess" is checked by sending a SOAP checkSession call to a
 * configured endpoint. The reply is saved under the "sess" folder of dspace.dir and parsed for
 * identity and unit values. The matching or newly registered EPerson is then logged in and added
 * to the submitter groups of the community or collection matched by its unit.
 */
package org.quamevex.app.webui.servlet.sso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.app.webui.util.Authenticate;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.AuthenticationManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet for handling user sso login.
 */
public class SSOServlet extends DSpaceServlet
{
    /** Logger */
    private static Logger log = Logger.getLogger(SSOServlet.class);

    private String strSQL = "";

    /**
     * Only the value "soap" has an effect: doLogin then sets the reply content type to text/xml.
     * It is held on the servlet instance, so once set it applies to every later request this
     * instance serves.
     */
    private String return_type = "";

    public void setReturnType(String type)
    {
	return_type = type;
    }

    /**
     * GET and POST take the same path, so the SSO callback may arrive either way.
     */
    public void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
	// Any request with a non-empty "sess" parameter goes straight to doLogin; all others go
	// through the redirect branch.
	doRedirect(context, request, response);
    }

    public void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
	doRedirect(context, request, response);
    }

    public void doRedirect(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
	// get language
	String strLocale = request.getSession().getAttribute("locale") != null ? (String)request.getSession().getAttribute("locale") : "";

	// add linkFrom to return the original page
	String linkFrom = (request.getParameter("linkFrom") != null) ? request.getParameter("linkFrom") : request.getRequestURL().toString();
	// Stored as a request attribute so the page shown later can link back; without a linkFrom
	// parameter it is the URL of this request.
	request.setAttribute("linkFrom",linkFrom);

	// A missing parameter counts as empty and selects the redirect branch.
	String sess = request.getParameter("sess")!=null ? request.getParameter("sess") : "";
	if(sess.length()==0){
	    boolean sso_enabled = ConfigurationManager.getBooleanProperty("sso.enable");
	    String redirect_url = ConfigurationManager.getProperty("sso.redirect_url") != null ? ConfigurationManager.getProperty("sso.redirect_url") : "";
	    // Picks the query separator: a "?" anywhere after the first character means a query
	    // already exists, so "&" is used. For example "/sso/login" becomes "/sso/login?" and
	    // "/sso/login?app=1" becomes "/sso/login?app=1&".
	    redirect_url += (redirect_url.indexOf("?")>0 ? "&" : "?") ;
	    // Only the path of the referer is kept, so its host and query string are dropped. A
	    // malformed referer makes new URL throw MalformedURLException, an IOException that leaves
	    // this method.
	    String referer_path = request.getHeader("referer") != null ? (new URL(request.getHeader("referer"))).getPath() : "";
	    // Each value is URL-encoded as UTF-8; with no locale in the session this gives "locale=".
	    redirect_url += "locale="+URLEncoder.encode(strLocale, "UTF-8")+"&redirect="+URLEncoder.encode(referer_path, "UTF-8") + "&linkFrom="+URLEncoder.encode(linkFrom, "UTF-8");
	    // When SSO is disabled the built URL goes unused and the password page is shown instead.
	    if(sso_enabled){
		// A 302 status plus a Location header is set by hand to redirect the browser.
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location", redirect_url);
	    }else{
		JSPManager.showJSP(request, response, "/login/password.jsp");
	    }
	    return ;
	}else{
	    // The EPerson returned by doLogin is not used here; doLogin has already written the
	    // response.
	    doLogin(context, request, response, sess);
	    return ;
	}
    }

    public EPerson doLogin(Context context, HttpServletRequest request,
            HttpServletResponse response, String sess) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
	// Passing an empty redirect_url means no interrupted-request URL is stored on success.
	return doLogin(context, request, response, sess,"");
    }

    /**
     * Returns the EPerson only when a new user is auto-registered; every other path returns null
     * after showing a page or resuming the interrupted request.
     */
    public EPerson doLogin(Context context, HttpServletRequest request,
            HttpServletResponse response, String sess, String redirect_url) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
	if("soap".equals(return_type)){
	    response.setContentType("text/xml");
	}

	// only the last path element of the session id names the file
	String ssoSessionPath = ConfigurationManager.getProperty("dspace.dir") + File.separator + "sess" + File.separator + new File(sess).getName();
	// For sess "abc123" this is <dspace.dir>/sess/abc123, one file per session ID.
	File f = new File(ssoSessionPath);
	System.out.println("sso:" + f.getParent());
	File tmppath = f.getParentFile();
	// Creates the session folder the first time it is needed.
	if (!tmppath.exists()) {
	    tmppath.mkdirs();
	}
	// The reply stream below opens in append mode, so an old file is removed first; otherwise a
	// new reply would be added after an earlier one and the parse would not see a single document.
	if(f.exists()) f.delete();

	// Only a SOAPException clears this flag; an IOException is logged but parsing of whatever file
	// exists is still tried.
	boolean doParse = true;
	try {
	    SOAPConnectionFactory sfCon = SOAPConnectionFactory.newInstance();
	    SOAPConnection connection = sfCon.createConnection();
	    SOAPFactory soapFactory = SOAPFactory.newInstance();

	    // A missing sso.requestdata_url property makes new URL throw MalformedURLException, which
	    // the IOException handler below catches.
	    URL endpoint = new URL(ConfigurationManager.getProperty("sso.requestdata_url"));

	    MessageFactory msfactory = MessageFactory.newInstance();
	    SOAPMessage message = msfactory.createMessage();

	    // add soapAction
	    String soapAction = ConfigurationManager.getProperty("sso.requestdata.soapAction") ;
	    // A null SOAPAction is treated as empty, and then no SOAPAction header is added.
	    if ( soapAction == null ) soapAction = "";
	    if (soapAction.length()>0){
		MimeHeaders hd = message.getMimeHeaders();
		hd.addHeader("SOAPAction",soapAction);
	    }

	    // The body is a checkSession element in the fixed namespace, with an empty prefix, holding
	    // one SessionID child whose text is the session ID.
	    Name bodyName = soapFactory.createName("checkSession", "", "http://tempuri.org");

	    Name bodyName1 = soapFactory.createName("SessionID");

	    SOAPBody body = message.getSOAPBody();
	    SOAPBodyElement bodyElement = body.addBodyElement(bodyName);

	    SOAPElement e1 = bodyElement.addChildElement(bodyName1);
	    bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
	    e1.addTextNode(sess);

	    log.info("sso:before send message");
	    // Blocks until the endpoint replies; the reply is written to the session file and parsed
	    // from there.
	    SOAPMessage response1 = connection.call(message, endpoint);
	    log.info("sso:after send message");
 	    FileOutputStream outfile = new FileOutputStream(f, true);

	    log.info("sso:before write file");
	    response1.writeTo(outfile);
	    outfile.close();

	    connection.close();

	} catch (SOAPException soape) {
	    log.error(LogManager.getHeader(context, "login-soap-error", soape.toString()));
	    doParse = false;
	} catch (IOException ioe) {
	    log.error(LogManager.getHeader(context, "login-io-error", ioe.toString()));
	}

	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	DocumentBuilder db = null;

	boolean isValid = false;
	String errorMsg = "";

	Hashtable ssoUser = new Hashtable();
	// the SOAP response needs no DOCTYPE, so refuse external entities
	try {
	    // If the parser does not support this feature, the error is logged and the builder is
	    // still created without it.
	    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	} catch (ParserConfigurationException pce) {
	    log.error(LogManager.getHeader(context, "login-xml-feature-error", pce.toString()));
	}
	try {
	    // If no builder can be made, db stays null and the parse below throws; that exception is
	    // caught and leaves doc null.
	    db = dbf.newDocumentBuilder();
	} catch (ParserConfigurationException pce) {
	    log.error(LogManager.getHeader(context, "login-newDocumentBuilder-error", pce.toString()));
	}

	Document doc = null;

	String netid = "";

	if(doParse){
	    try {
		// Any parse failure leaves doc null, so the else branch below clears doParse and the
		// incorrect-login page follows.
		doc = db.parse(f);
	    } catch (Exception e) {
		log.error(LogManager.getHeader(context, "login-parse-error", e.toString()));
	    }

	    // The reply counts only if it holds a checkSessionResult element; only the first such
	    // element is read.
	    if(doc!=null && doc.getElementsByTagName("checkSessionResult").item(0)!=null){
		String rootName = "checkSessionResult";

		NodeList nl = doc.getElementsByTagName(rootName);

		nl.item(0).getAttributes();

		//variables from sub-elements of <checkSessionResult>
		NodeList results = nl.item(0).getChildNodes();

		// electronic-mail, etc.
		for (int i = 0; i < results.getLength(); i++) {
		    // Each element child with content becomes a key/value pair from its name and trimmed
		    // first text, e.g. <Type> 2 </Type> gives "Type" -> "2". A later element with the same
		    // name overwrites an earlier one.
		    Node result = results.item(i);
		    if(result.getFirstChild()!=null && Node.ELEMENT_NODE==result.getNodeType())
		    {
			ssoUser.put(result.getNodeName(),result.getFirstChild().getNodeValue().trim());
			System.out.println("sso: login values:" + result.getNodeName() + ":" +result.getFirstChild().getNodeValue().trim() );
		    }
		}
	
		// sessionID is added only when some values were found, so an empty result stays empty and
		// is rejected below.
		if(!ssoUser.isEmpty()) ssoUser.put("sessionID",sess);

		String email = "";
		String name_ch = "";
		String UnitCode = "";
		String UnitName = "";
		String AccountTypeCode = "";
		String rtnMsg = "";
		String strValid = "";

		// Any values found make the login provisionally valid; missing fields become empty
		// strings.
		if(!ssoUser.isEmpty()){
		    isValid = true;
		    netid = ssoUser.get("SEQ") != null ? ssoUser.get("SEQ").toString() : "" ;
		    email = ssoUser.get("Email") != null ? ssoUser.get("Email").toString() : "" ;
		    name_ch = ssoUser.get("FirstName") != null ? ssoUser.get("FirstName").toString() : "" ;
		    UnitCode = ssoUser.get("UnitCode") != null ? ssoUser.get("UnitCode").toString() : "" ;
		    UnitName = ssoUser.get("UnitName") != null ? ssoUser.get("UnitName").toString() : "" ;
		    AccountTypeCode = ssoUser.get("Type") != null ? ssoUser.get("Type").toString() : "" ;
		    rtnMsg = ssoUser.get("Message") != null ? ssoUser.get("Message").toString() : "" ;
		    strValid = ssoUser.get("Valid") != null ? ssoUser.get("Valid").toString() : "" ;
		}

		// Valid "0" or an empty Email or FirstName rejects the login; any other Valid value,
		// including a missing one, passes.
		if ( "0".equals(strValid) ) isValid = false;
		if ( email.length() == 0 || name_ch.length() == 0 ) isValid = false;

		if(!isValid){
		    log.info(LogManager.getHeader(context, "failed_login-invalid", "netid=" + netid));
		    // Invalid replies end on the sso-invalid page without touching any EPerson.
		    JSPManager.showJSP(request, response, "/login/sso-invalid.jsp");
		    return null;
		}

		request.getSession().setAttribute("sess", sess);
		System.out.println("sso: login session");

		// check if user exists
		EPerson eperson = null;
		// The net ID is lowercased for lookup only; a new EPerson later stores it unchanged.
		EPerson eperson2 = EPerson.findByNetid(context,netid.toLowerCase());
		EPerson eperson1 = EPerson.findByEmail(context,email);
		boolean loggedIn = false;

		// A match by e-mail takes precedence over a match by net ID.
		if ( eperson1 != null )	
		{
		    // try to find user by e-mail
		    eperson = eperson1;
		}
		else if ( eperson2 != null )	
		{
		    // try to find user by net ID
		    eperson = eperson2;
		}

		// The else branch below covers both a user with no record and a found user who may not log
		// in.
		if (eperson != null && eperson.canLogIn())
		{
		    System.out.println("sso: old user");
		    // the person exists, just authenticate them
		    if (eperson.getRequireCertificate())
		    {
			// Kick out - has to use certificate instead
			JSPManager.showJSP(request, response,
			    "/error/require-certificate.jsp");
			return null;
		    }
		    else
		    {
			// log the user in...
			if( SSOAuthenticate(netid, sess, context) )
			{
			    Authenticate.loggedIn(context, request, eperson);
			    request.getSession().setAttribute("sess", sess);
			    // Authorization checks are switched off so this user's own record and group
			    // memberships can be changed, and switched back on after.
			    context.setIgnoreAuthorization(true);   

			    // update the unit if it changed
			    boolean reset = false;
			    // The department holds the unit code; a change is saved before the groups are set.
			    if ( !UnitCode.equals(eperson.getDept()) )
			    {
				eperson.setDept(UnitCode);
				eperson.update();
				reset = true;
			    }

			    System.out.println("sso: before setAuthorityGroup");
			    setAuthorityGroup(context, eperson, UnitName, UnitCode, reset);
			    System.out.println("sso: after setAuthorityGroup");
			    context.setIgnoreAuthorization(false);

			    log.info(LogManager.getHeader(context, "login", "type=sso-email-netid"));
			    // Stored as interrupted.request.url so resumeInterruptedRequest sends the user
			    // there; with an empty value whatever the session already holds is used.
			    if(redirect_url!=null && redirect_url.length()>0) request.getSession().setAttribute("interrupted.request.url", redirect_url);
			    // Resume the request
			    Authenticate.resumeInterruptedRequest(request, response);
			    return null;

			}
			else
			{
			    JSPManager.showJSP(request, response, "/login/sso-incorrect.jsp");
			    return null;
			}
		    }
	    	}
	    	else
	    	{
		    // Reached for a user with no record, or one found but not allowed to log in.
		    System.out.println("sso: new user");
		    if(SSOAuthenticate(netid, sess, context)){
			// Registration happens only when webui.sso.autoregister is true; otherwise the
			// not-in-records page is shown.
			if(ConfigurationManager.getBooleanProperty("webui.sso.autoregister"))
			{
		    
			    log.info(LogManager.getHeader(context, "autoregister", "email=" + email));
		    
			    // A found user who may not log in gets the unit and groups updated, but is shown
			    // the already-registered page and is not logged in.
			    if ( eperson != null )	
			    {
				// user found by e-mail or net id; update the unit if it changed
				if ( !UnitCode.equals(eperson.getDept()) )
				{
				    context.setIgnoreAuthorization(true);   
				    eperson.setDept(UnitCode);
				    eperson.update();
				    setAuthorityGroup(context, eperson, UnitName, UnitCode, true);
				    context.setIgnoreAuthorization(false);   
				}
				log.info(LogManager.getHeader(context, "failed_autoregister",  "type=sso_but_already_email"));
				JSPManager.showJSP(request, response,
					"/register/already-registered.jsp");
				return null;
			    }
			    else
			    {
				// user did not exist - start registering
		    
				context.setIgnoreAuthorization(true);   
		    
				// register new user...
				eperson = EPerson.create(context);

				if(email!=null && !email.equals("") )
				{
				    eperson.setEmail(email);
				}else{
				    eperson.setEmail(netid);
				}
		    
				if(name_ch!=null && name_ch.length()>0) eperson.setFirstName(name_ch);
		
				eperson.setNetid(netid);
				eperson.setCanLogIn(true);
				eperson.setAuthMethod("sso");
				eperson.setDept(UnitCode);
		    
				// now set the community id
				Community c = Community.findByCode(context, UnitCode);
				// The community is matched by unit code; if none matches, no community ID is set.
				if (c != null )	eperson.setCommunityID(c.getID());
		    
				System.out.println("sso: before init eperson");
				// initEPerson runs before update so any changes it makes are saved along with the
				// rest.
				AuthenticationManager.initEPerson(context, request, eperson);
				eperson.update();

				// log in
				Authenticate.loggedIn(context, request, eperson);
				log.info(LogManager.getHeader(context, "login", "type=sso-login"));

				// now the authority group
				System.out.println("sso: before setAuthorityGroup");
				setAuthorityGroup(context, eperson, UnitName, UnitCode);
				System.out.println("sso: after setAuthorityGroup");
				request.getSession().setAttribute("sess", sess);

				context.setIgnoreAuthorization(false);
		    
				// Resume the request
				Authenticate.resumeInterruptedRequest(request, response);

				// The only path that returns a non-null EPerson.
				return eperson;
			    }
			}else{
			    // SSO but user has no record
			    log.info(LogManager.getHeader(context, "failed_login",  "type=SSO_but_no_record"));
			    JSPManager.showJSP(request, response,
				    "/login/not-in-records.jsp");
			    return null;
			}
		    }
	    	}
	    } else {
		// A reply without checkSessionResult, or one that failed to parse, is handled as an
		// incorrect login below.
		doParse = false;
	    }
	}

	if(!doParse) {
	    // netid is still empty here, because it is filled only from a parsed reply.
	    log.info(LogManager.getHeader(context, "failed_login-incorrect", "netid=" + netid));
	    JSPManager.showJSP(request, response, "/login/sso-incorrect.jsp");
	    return null;
	}
	return null;
    }

    /**
     * Returns true for any non-empty session ID; netid and context are not read. Being protected,
     * it can be overridden in a subclass.
     */
    protected boolean SSOAuthenticate(String netid, String sess, Context context)
    {
	// Check the login
	boolean rtn = false;
	if(sess.length()>0){
	    rtn = true;
	}
	return rtn;
    }

    /**
     * Add the eperson to the submitter groups matching the given unit.
     */
    private boolean setAuthorityGroup(Context context, EPerson eperson, String UnitName, String UnitCode)
    {
	// Uses reset false; only the five-argument form is called with true.
	return setAuthorityGroup(context, eperson, UnitName, UnitCode, false);
    }

    /**
     * UnitName is split on ":" into UNITA and UNITB, e.g. "Science:Physics" gives "Science" and
     * "Physics"; any third part is ignored, and a name with no colon leaves UNITB empty. A
     * collection matching UNITB is preferred; failing that a community and its subcommunities are
     * used. The user is then added to the submitter group of each. Returns true if at least one
     * group gained the user.
     */
    private boolean setAuthorityGroup(Context context, EPerson eperson, String UnitName, String UnitCode, boolean reset)
    {
	// for SOAP, search database and add the eperson into the authority group
	boolean rtn = false;
	String strSQL = "" ;
	String constraint = "";
	String UNITA = "" ;
	String UNITB = "" ;
	String[] tmpUnit = UnitName.split(":");

	ArrayList list;

	if(tmpUnit.length >= 1) UNITA = tmpUnit[0];
	if(tmpUnit.length >= 2) UNITB = tmpUnit[1];
		
	try {
	    list = new ArrayList();
	    Community comm = null;
	    TableRow row1 = null, row = null;
	    Collection coll = null;

	    String query = "";

	    String[] params = new String[2];
		System.out.println("======authority:"+UNITA+" "+UNITB);
	    // Matches a community whose trimmed lowercase name or abbreviation equals UNITA, or whose
	    // comma-separated code list contains UnitCode. For code "A1,B2" and UnitCode "B2",
	    // ",A1,B2," is LIKE "%,B2,%"; querySingle keeps one row.
	    query = "select * from community where (trim(lower(name)) = ? or trim(lower(abbrv))=? ) OR ( "+"concat(',',code,',')"+" LIKE ?)";
	    params[0] = UNITA.trim().toLowerCase();
	    params[1] = UNITA.trim().toLowerCase();

	    row1 = DatabaseManager.querySingle(context,query,params[0],params[1],"%,"+UnitCode+",%");

	    // A collection is looked up only when a second unit part exists, by name prefix, limited
	    // to the matched community's collections when one was found.
	    if(UNITB.length()>0){
		strSQL += "SELECT * FROM COLLECTION ";
		strSQL += "WHERE NAME LIKE ? ";
	
		if(row1!=null){
		    int commid = row1.getIntColumn("community_id");
		    strSQL += " AND COLLECTION_ID IN (SELECT COLLECTION_ID FROM COMMUNITY2COLLECTION WHERE COMMUNITY_ID="+commid+") ";
		}

		row = DatabaseManager.querySingle(context,strSQL,UNITB+"%");

		if (row == null)
		{	// no corresponding collection was found
		    // With no community yet, the two parts are joined with no separator, so
		    // "Science"+"Physics" is looked up as "sciencephysics".
		    if(row1==null){
			params[0] = (UNITA+UNITB).trim().toLowerCase();
			params[1] = (UNITA+UNITB).trim().toLowerCase();
			query = "select * from community where trim(lower(name)) = ? or trim(lower(abbrv))=? ";
			row1 = DatabaseManager.querySingle(context,query,params);
		    }else{
			params[0] = UNITB.trim().toLowerCase();
			params[1] = UNITB.trim().toLowerCase();
			query = "select * from community where trim(lower(name)) = ? or trim(lower(abbrv))=?";
			row = DatabaseManager.querySingle(context,query,params);
			// A community named after UNITB replaces the earlier match only when one is found.
			if(row!=null) row1 = row;
		    }
		}
		else
		{
		    // Uses the cached Collection if present, otherwise builds one from the row; it becomes
		    // the only target.
		    coll = (Collection) context.fromCache(Collection.class,
			    row.getIntColumn("collection_id"));
		
		    if (coll == null)
		    {
			coll = new Collection(context, row);
		    }
		
		    if(coll != null)
		    {
			log.info(LogManager.getHeader(context, "set-authority-group-mapping", "collection_name=" + coll.getID() + " eperson=" + eperson.getID()));
			list.add(coll);
		    }
		}
	    }

	    // now get the community
	    if (list.size() == 0)
	    {

		// The community is used only when no collection was added; the subcommunities returned by
		// getSubcommunities are added after it.
		if (row1 != null)
		{
		    comm = (Community) context.fromCache(Community.class,
			row1.getIntColumn("community_id"));

		    if (comm == null)
		    {
			comm = new Community(context, row1);
		    }
		}

		    if (comm != null)
		    {

			    log.info(LogManager.getHeader(context, "set-authority-group-mapping", "community_name=" + comm.getID() + " eperson=" + eperson.getID()));
			    list.add(comm);
			    Community[] subcomm = comm.getSubcommunities();
			    if(subcomm != null)
			    {
				    for(int i = 0; i < subcomm.length; i++)
				    {
					    list.add(subcomm[i]);
				    }
			    }
		    }
	    }

	    // Make sure the epserson is in the Authority Group for the collection or community
	    for(int i = 0; i < list.size(); i++)
	    {
		    String group_prefix = "";
		    DSpaceObject obj = (DSpaceObject) list.get(i);
		    if(obj.getType() == Constants.COMMUNITY)
		    {
			    group_prefix = "COMMUNITY_";
		    }
		    else
		    if(obj.getType() == Constants.COLLECTION)
		    {
			    group_prefix = "COLLECTION_";
		    }	    
		    // E.g. community 12 gives "COMMUNITY_12_SUBMIT"; a missing group is created through
		    // createSubmitters on that object.
		    String group_name = group_prefix + obj.getID()  + "_SUBMIT";
		    Group group = Group.findByName(context,group_name);
		    if (group == null) {
			if(obj.getType() == Constants.COMMUNITY)
			{
			    group = ((Community)obj).createSubmitters();
			}
			else
			if(obj.getType() == Constants.COLLECTION)
			{
			    group = ((Collection)obj).createSubmitters();
			}			
		    }

		    // Members already in the group are skipped, so repeated logins add nothing.
		    if(group!=null && !Group.epersonInGroup(context, group.getID(), eperson))
		    {
			    group.addMember(eperson);

			    log.info(LogManager.getHeader(context, "set-authority-group", "group_name=" + group_name + " eperson=" + eperson.getID()));
			    group.update();

			    rtn = true;
		    }    
	    }

	    // Commits the group and membership changes made above.
	    context.commit();
	} catch (Exception e) {
	}
	// Stays false when no group gained the user, including when an exception ended the work early.
	return rtn;
    }

}
