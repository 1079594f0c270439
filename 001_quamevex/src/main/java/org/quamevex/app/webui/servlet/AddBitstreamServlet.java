/*
 * Lets a referring system create an item and then attach files to it. A first POST copies every
 * request parameter into the session attribute add-bitstream-metadata and shows a license page.
 * Pressing grant logs a user in by account and builds a workspace item in a collection matched by
 * contributor and collection codes. It then shows the upload page and stores the item ID in
 * add-bitstream-item. Reject discards the stored parameters. Every POST first needs both the
 * Referer check and a remote SOAP account check to pass.
 */
package org.quamevex.app.webui.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.util.xml.XMLParserUtils;
import org.quamevex.app.webui.servlet.sso.SSOServlet;
import org.quamevex.app.webui.util.Authenticate;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.browse.Browse;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.core.Utils;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.workflow.WorkflowManager;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AddBitstreamServlet extends DSpaceServlet {
	/** log4j logger */
	private static Logger log = Logger.getLogger(AddBitstreamServlet.class);

	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
        // A missing or empty sess parameter is handled as a POST; a non-empty one gets the
        // illegal-access page.
        String sess = (request.getParameter("sess") != null)?request.getParameter("sess"):"";
        if (sess.length()==0) {
            doPost(request, response);
        }else{
            JSPManager.showJSP(request, response, "/error/illegal-access.jsp");
        }		
	}

	/**
	 * Picks one of three steps by submit_ button: submit_grant, submit_reject, or anything else,
	 * which restarts the flow at the init step.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		Context context = null;
		try {
			// Must run before any parameter is read, or the container may already have decoded
			// parameters with its default charset.
			request.setCharacterEncoding("utf-8");
			String sess = (request.getParameter("sess") != null)?request.getParameter("sess"):"";
			String coll = (request.getParameter("coll") != null)?request.getParameter("coll"):"";
			String forD = (request.getParameter("ForD") != null)?request.getParameter("ForD"):"";
			String seq = (request.getParameter("Seq") != null)?request.getParameter("Seq"):"";
			String who = (request.getParameter("Who") != null)?request.getParameter("Who"):"";
			String agentAccount = (request.getParameter("AgentAccount") != null)?request.getParameter("AgentAccount"):"";
			String account = (request.getParameter("Account") != null)?request.getParameter("Account"):"";
			String contributor = (request.getParameter("contributor") != null)?request.getParameter("contributor"):"";
			Hashtable data = new Hashtable();
			context = UIUtil.obtainContext(request);
			// The remote check runs on every request, so each step of the flow makes one SOAP
			// call.
			if (checkReferer(request) && verifyLink(forD, account, agentAccount)) {
			    String buttonPressed = UIUtil.getSubmitButton(request, "submit_");
			    if (buttonPressed.equals("submit_grant"))
			    {/* agree */
			    	// Holds the parameters saved by the init step; it is absent when init never
			    	// ran in this session, which leads to the require-certificate page.
			    	data = (request.getSession().getAttribute("add-bitstream-metadata") != null)?(Hashtable)request.getSession().getAttribute("add-bitstream-metadata"):null;
			    	if (data != null){
			    		Item item = null;
			    		// Logs in as the Account user, or as the agent account when that fails, so
			    		// the context has a current user before an item is created.
			    		EPerson eperson = login(context, request, response, account);
			    		try {
			    			// An item_id parameter reuses an existing item instead of creating
			    			// one, and the stored parameters are dropped.
			    			if (request.getParameter("item_id") != null) {
			    				item = Item.find(context, Integer.parseInt(request.getParameter("item_id")));
			    				request.setAttribute("step1", "13");
			    				request.getSession().removeAttribute("add-bitstream-metadata");
			    			} else if (request.getSession().getAttribute("add-bitstream-metadata") != null){
			    				sess = (data.get("sess") != null)?data.get("sess").toString():"";
			    				// insertMetadata may itself forward to a chooser or error page and
			    				// then return null.
			    				item =  insertMetadata(context, request, response, data);
			    			}
			    			request.setAttribute("item", item);
			    			if (item != null) {
			    				request.getSession().setAttribute("add-bitstream-item", Integer.valueOf(item.getID()));
			    				request.setAttribute("files", UploadBitstreamServlet.fileNames(item));
			    			}
						} catch (Exception e1) {
							log.error("create new item error:" + e1.toString());
						}finally{
							// Completes the context whether or not the lookup or creation
							// succeeded; exceptions above are only logged.
							context.complete();
						}

						if (eperson == null)
			    			request.getSession().removeAttribute("add-bitstream-metadata");
			    		// Without an item, no page is shown here; any page comes from what
			    		// insertMetadata already forwarded to.
			    		if (item != null) {
							JSPManager.showJSP(request, response,"/tools/upload-bitstream-nologin.jsp");
			    		}
			    		return;
			    	}else{
		                // The checks are repeated here, including a second remote call; when they
		                // pass again, missing session data leads to the require-certificate page.
		                if (checkReferer(request) && verifyLink(forD, account, agentAccount)) {
		                    JSPManager.showJSP(request, response,"/error/require-certificate.jsp");
		                    return;
		                }else{
		                    JSPManager.showJSP(request, response,"/error/illegal-access.jsp");
		            		return;
		                }
					}
			    }else if (buttonPressed.equals("submit_reject")) {	//no agree
			    	// Drops the stored parameters and ends the context before showing the
			    	// license-rejected page.
			    	request.getSession().removeAttribute("add-bitstream-metadata");
			    	context.complete();
					JSPManager.showJSP(request, response,"/submit/license-rejected.jsp");
			    }else{	//init
			    	// Clearing first means a restart never mixes old and new values. Every request
			    	// parameter, including ForD, Account and sess, is copied into the table.
			    	request.getSession().removeAttribute("add-bitstream-metadata");
					Enumeration pNames = request.getParameterNames();
					while (pNames.hasMoreElements()) {
					    String name = (String) pNames.nextElement();
					    System.out.println(name+"=="+request.getParameter(name));
					    data.put(name, request.getParameter(name));
					}	
					if(!data.isEmpty()){
						request.getSession().setAttribute("add-bitstream-metadata", data);
					}
					
					String strLocale = "";
			        // A non-empty locale parameter wins, and an empty one gives "". With no
			        // parameter, the session locale is used, else "". Example: locale=en gives
			        // "en"; with no parameter and a session locale of zh_TW, the result is
			        // "zh_TW".
			        strLocale = (request.getParameter("locale") != null)?(request.getParameter("locale").length()>0?request.getParameter("locale"):strLocale):((request.getSession().getAttribute("locale") != null)?request.getSession().getAttribute("locale").toString():strLocale);					
					String license = "";
					// license always starts empty, so the default submission license for the
					// locale is always used.
					if (license.length()==0) license = ConfigurationManager.getDefaultSubmissionLicense(strLocale);
					
					// The same table is both in the session and on the request for the license
					// page.
					request.setAttribute("add-bitstream-metadata", data);
					request.setAttribute("license", license);
					JSPManager.showJSP(request, response,"/submit/show-license-addbitstream.jsp");
					return;
			    }
			}else{
				JSPManager.showJSP(request, response,"/error/illegal-access.jsp");
				return;
			}
		} catch (Exception e) {
		    // Any failure aborts a still-valid context and shows the internal error page.
		    log.error(LogManager.getHeader(context, "doDSPost", e.toString()));
		    if ((context != null) && context.isValid())
		        context.abort();
		    JSPManager.showJSP(request, response,"/error/internal.jsp");
		    return;
		}
	}
       
    /**
     * Alternative POST handler that receives its context from the caller. With a sess parameter
     * and a passing Referer check, it clears the session metadata and logs in by sess. Without
     * sess, a logged-in user with stored metadata gets an existing or new item and is then logged
     * out. Errors are only logged.
     */
    protected void doDdPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
    	System.out.println("call addbitstreamservlet dodspost");
        try {
            String sess = (request.getParameter("sess") != null)?request.getParameter("sess"):"";
            String coll = (request.getParameter("coll") != null)?request.getParameter("coll"):"";
	        request.setCharacterEncoding("utf-8");
            if (sess.length() > 0) {
                if (checkReferer(request)) {
            		request.getSession().removeAttribute("add-bitstream-metadata");
            		Hashtable data = new Hashtable();
            		Enumeration pNames = request.getParameterNames();
		            while (pNames.hasMoreElements()) {
		                String name = (String) pNames.nextElement();
		                System.out.println(name+"=="+request.getParameter(name));
		            }		            
		            if(!data.isEmpty()){
		            	request.getSession().setAttribute("add-bitstream-metadata", data);
					}
					
		            EPerson eperson = login(context, request, response, sess);
		            if (eperson == null)
		            	request.getSession().removeAttribute("add-bitstream-metadata");
                }
            }else{
                if (context.getCurrentUser() != null && request.getSession().getAttribute("add-bitstream-metadata") != null) {
					Item item = null;
					if (request.getParameter("item_id") != null) {
						item = Item.find(context, Integer.parseInt(request.getParameter("item_id")));
					}else{
						// Passing an empty table makes insertMetadata read the parameters from the
						// session attribute.
						item = insertMetadata(context, request, response, new Hashtable());
					}
					Authenticate.loggedOut(context, request);
					System.out.println("MYITEM:"+((item!=null)?item.getID()+"":"item NULL"));			    	
			    }
            }
        } catch (Exception e) {
        log.error(LogManager.getHeader(context, "doDSPost", e.toString()));
        }	
    }

    /**
     * Parses the request body as XML and looks at each metadata element with a non-empty sess
     * attribute. It logs in by that sess value. When a user results, it stores the element's
     * collection attribute and its child node list in the session.
     */
    protected void getDataFromSOAP(Context context, HttpServletRequest request,
            HttpServletResponse response) throws SOAPException,
    ServletException, IOException
    {
            System.out.println("--------getContent---------------"+request.getContentLength()); 
        if(request.getContentLength() > 0) {
            try{
                BufferedReader reader = request.getReader();
                
                DocumentBuilder xdb = XMLParserUtils.getXMLDocBuilder();
                // external entities are never resolved
                xdb.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document doc = xdb.parse(new InputSource(reader));
                if (doc == null)
                    throw new SOAPException(Constants.FAULT_CODE_CLIENT,
                    "parsing error");
                
                String rootName = "metadata";
                NodeList nl = doc.getElementsByTagName(rootName);
                NodeList results = null;
                ArrayList vals = new ArrayList();
                for (int j=0;j < nl.getLength();j++)
                {
                    results = nl.item(j).getChildNodes();
                    NamedNodeMap nnm = nl.item(j).getAttributes();
                    String sess = (nnm.getNamedItem("sess") != null)?nnm.getNamedItem("sess").getNodeValue():"";
                    String coll = (nnm.getNamedItem("collection") != null)?nnm.getNamedItem("collection").getNodeValue():"";
                    if (sess.length()>0) {
                    	// Both attributes are cleared before login, so a failed login leaves
                    	// neither value behind.
                    	request.getSession().removeAttribute("add-bitstream-collection");
                    	request.getSession().removeAttribute("add-bitstream-metadata");
		                EPerson eperson = login(context, request, response, sess);
                        if (context.getCurrentUser() != null) {
                        	request.getSession().setAttribute("add-bitstream-collection", coll);
                        	request.getSession().setAttribute("add-bitstream-metadata", results);
                        }
                    }
                }
            }catch(Exception e){
            	log.error(LogManager.getHeader(context, "getDataFromSOAP", e.toString()));
            }
        }
        // The content type is set whether or not a body was present or parsing failed; nothing is
        // written to the response body.
        response.setContentType("text/xml");
    }
    
    /**
     * Delegates login to a new SSOServlet with the session token and the current request URI; any
     * exception yields null.
     */
    private EPerson loginSSO(Context context, HttpServletRequest request,
			HttpServletResponse response, String sess)
			throws ServletException, IOException {
        EPerson eperson = null;
        try{
			SSOServlet ssoServlet = new SSOServlet();
			eperson = ssoServlet.doLogin(context, request, response, sess, request.getRequestURI());
        }catch(Exception e){}
		return eperson;
    }          

    /**
     * Looks up the account name plus a fixed mail domain. An empty account or no match falls back
     * to the agent address from mail.agent, or a built-in default. A match sets the context's
     * current user and marks the session logged in. Errors are logged and give null.
     */
    private EPerson login(Context context, HttpServletRequest request, HttpServletResponse response, String account) throws ServletException, IOException
    {
        EPerson eperson = null;
    	try{
	            String agentEmail = (ConfigurationManager.getProperty("mail.agent") != null)?ConfigurationManager.getProperty("mail.agent"):"agent@library.university.example";
	            if (account.length() > 0) {
	                String email = account + "@university.example";
	                eperson = EPerson.findByEmail(context, email);
	            }
	            
	            if (eperson == null) {
	            	eperson = EPerson.findByEmail(context, agentEmail);
	            }
			    if (eperson != null)
			    {
			        context.setCurrentUser(eperson);
			        Authenticate.loggedIn(context, request, eperson);
			    }              	
    	}catch(Exception e){
			log.error("agent login error:" + e.toString());
    	}	
		return eperson;
    }  

	/**
	 * Creates a workspace item in a collection chosen by two codes and copies the parameters into
	 * Dublin Core metadata. It then either starts workflow and returns the item, or forwards to a
	 * duplicate-chooser page when similar items exist.
	 */
	private Item insertMetadata(Context context, HttpServletRequest request, HttpServletResponse response, Hashtable data) 
	throws ServletException, IOException {
		Item myitem = null;
		Collection collection = null;
		Hashtable results = null;
		// An empty data table means the session copy is used for the metadata. contributor,
		// however, is always read from data, so it is empty in that case.
		if (data.isEmpty()) {
			results = (request.getSession().getAttribute("add-bitstream-metadata") != null)?(Hashtable)request.getSession().getAttribute("add-bitstream-metadata"):new Hashtable();
		}else{
			results = data;
		}		
		String contributor = (data.get("contributor") != null)?data.get("contributor").toString():"";
		Community community = null;
		// Codes are comma-separated lists, and wrapping both the column and the term in commas
		// matches whole entries only. Example: code "ab,cd" becomes ",ab,cd," and contributor "CD"
		// searches "%,cd,%", which matches; "c" would not.
		String sql = "select community_id from community where concat(',',lower(code),',') like ?";
		try {
			TableRow row = DatabaseManager.querySingle(context, sql, "%," + contributor.toLowerCase() + ",%");
			if (row != null) {
				int community_id = row.getIntColumn("community_id");
				community = Community.find(context, community_id);
			}
		} catch (Exception ee) {
			log.error(ee.toString());
		}	
		if (community != null) {	
			System.out.println("strCOMM:"+community.getID());	
			try {
				Community[] comms = community.getSubcommunities();
				// Builds the id list for the IN clause from the community and its direct
				// subcommunities; for example, 5 with children 8 and 9 gives "5,8,9".
				String strComms = community.getID()+"";
				if (comms!=null) {
				for (int i = 0;i<comms.length;i++) {
					strComms += "," + comms[i].getID();
				}
				}
				if (strComms.startsWith(",")) strComms = strComms.substring(1);
				if (strComms.endsWith(",")) strComms = strComms.substring(0, strComms.length()-1);
				String strColl = (results.get("coll")!=null)?results.get("coll").toString():"";
				String strSQL = "SELECT collection_id FROM COLLECTION WHERE trim(CODE) = ?";
				// strComms always holds at least the community ID, so the collection must be
				// linked to that community or one of its direct subcommunities.
				if (strComms.length() > 0) {
					strSQL += " and collection_id in (select collection_id from community2collection where community_id in ("+strComms+"))";
				}
				// Matches the trimmed collection CODE against the coll value.
				TableRow row = DatabaseManager.querySingle(context, strSQL, strColl);
				if (row != null) {
					collection = Collection.find(context, row.getIntColumn("collection_id"));
				}					
			} catch (Exception e) {
			}
		}
				
		if (collection != null) {	
			System.out.println("insert to collection:"+collection.getID());
			WorkspaceItem wi = null;
			String title1 = "";
			String author1 = "";
			String date1 = "";
			// Authorization checks are switched off for creating and filling the item.
			context.setIgnoreAuthorization(true);
			try
			{
				wi = WorkspaceItem.create(context, collection, false);
				if(wi != null)
				{
					myitem = wi.getItem();
				}
				Enumeration ee = results.keys();
				String key = null;
				while(ee.hasMoreElements()) {
					String element = (String)ee.nextElement();
					// sess and coll are control values. Every other key becomes metadata,
					// including the other parameters the init step copied in.
					if ("sess".equals(element) || "coll".equals(element)) continue;
					String qualifier = "";
					String value = results.get(element).toString();
					String language = ConfigurationManager.getProperty("default.language");
					// A key of the form element:qualifier splits at the first colon, so
					// "date:issued" gives element date and qualifier issued. A colon at index 0
					// leaves the key whole.
					if (element.indexOf(":")>0) {
						qualifier = element.substring(element.indexOf(":")+1);
						element = element.substring(0, element.indexOf(":"));
					}
					//get value
					if ("title".equals(element)) title1 = (title1.length()>0)?(title1+";"+value):value;
					if ("creator".equals(element) && qualifier.length()==0) author1 = (author1.length()>0)?(author1+";"+value):value;
					if ("date".equals(element) && qualifier.length()==0) date1 = value;				
					// An unqualified contributor value is replaced by the matched community's
					// name; community is non-null here because a collection was found through it.
					if ("contributor".equals(element) && qualifier.length()==0) {
						value = community.getMetadata("name");
					}
					// Every value is stored under schema dc with the default.language setting,
					// after passing through restoreEntitiesXML.
					myitem.addMetadata("dc", element, qualifier, language, Utils.restoreEntitiesXML(value));
				}
				
				// Any match detaches the new item, deletes the workspace item and forwards to the
				// candidates page. myitem becomes null and control falls through to the message
				// below.
				ArrayList duplicateList = Item.findDuplicate(context, myitem, title1, author1, date1);
				if (duplicateList.size()>0) {				
					if (myitem!=null) {
						if(collection != null)
						{
							collection.removeItem(myitem);
						}
						myitem = null;
					}
					if (wi!=null)
					{
						wi.deleteAll();
					}
					request.setAttribute("candidates", duplicateList);
					JSPManager.showJSP(request, response,"/tools/upload-bitstream-chooseItem.jsp");
				}else{
					//finish
					request.getSession().removeAttribute("add-bitstream-metadata");
					// Starts workflow without notification and commits; this is the only path that
					// returns a non-null item.
					WorkflowManager.startWithoutNotify(context, wi);
					context.commit();
					return myitem;
				}
			}catch(Exception ee){
				// On failure, the workspace item and its browse entry are removed and the item is
				// detached from the collection. Cleanup errors are ignored and null is returned.
				try {
					if (wi!=null) {
						wi.deleteAll();
					}
					if (myitem!=null) {
						Browse.itemRemoved(context, myitem.getID());
						if(collection != null)
						{
							collection.removeItem(myitem);
						}
						myitem = null;
					}					
				} catch (Exception e) {
				}
				log.error(ee.toString());
				return null;
			}
			// Reached only after the duplicate branch, because the commit and failure paths return
			// earlier.
			context.setIgnoreAuthorization(false);
		}else{
			// No community or collection matched the codes.
			request.setAttribute("message.key", "jsp.error.message.collection-not-found");
			JSPManager.showJSP(request, response,"/error/message.jsp");			
		}
		// Both the duplicate path and the collection-not-found path end here and return null.
		request.setAttribute("message.key", "jsp.error.message.item-not-found");
		JSPManager.showJSP(request, response,"/error/message.jsp");		
		return myitem; 
	}


	private boolean checkReferer(HttpServletRequest request) {
		boolean rtn = false;
		String referer = (request.getHeader("referer") != null) ? request
				.getHeader("referer") : "";
		try {
			URL url1 = new URL(request.getRequestURL().toString());
			String serverip = url1.getHost();
			String linkfromip = "achievement.university.example/achv/";
			System.out.println("referer:" + request.getHeader("referer") + " "
					+ request.getRemoteAddr() + " " + serverip);
			if ((referer.startsWith("https://" + linkfromip)
					|| referer.startsWith("http://" + linkfromip) || referer
					.indexOf(serverip) >= 0)) {
				rtn = true;
			}
		} catch (Exception e) {
		}
		return rtn;
	}

	/**
	 * Calls the remote checkAgnetAccount operation with the three strings and returns true only
	 * when the reply equals "true", ignoring case. Any error gives false.
	 */
	private boolean verifyLink(String forD, String bossID, String assistID) {
		boolean rtn = false;
		try {
			SOAPConnectionFactory sfCon = SOAPConnectionFactory.newInstance();
			
	         sfCon.createConnection();
	         SOAPFactory soapFactory = SOAPFactory.newInstance();

			// request
			// <?xml version="1.0" encoding="utf-8"?>
			// <soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
			// xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
			// xmlns:xsd="http://www.w3.org/2001/XMLSchema">
			// <soap:Body>
			// <checkAgnetAccount xmlns="http://tempuri.org/">
			// <sForD>string</sForD>
			// <sBossID>string</sBossID>
			// <sAssistID>string</sAssistID>
			// </checkAgnetAccount>
			// </soap:Body>
			// </soap:Envelope>

			String action = ConfigurationManager.getProperty("achievement.checkaccount_url");

			// A missing achievement.checkaccount_url property makes this throw, which is caught
			// below and gives false.
			URL endpoint = new URL(action);
			String namespace = "http://tempuri.org/";
			String soapAction = "http://tempuri.org/checkAgnetAccount";
			
			
			org.apache.axis.client.Service service = new org.apache.axis.client.Service();

	        
	        MessageFactory factory = MessageFactory.newInstance();
	        SOAPMessage message = factory.createMessage();
	        message.getSOAPHeader();
	        SOAPPart soapPart = message.getSOAPPart();
	        SOAPEnvelope env = soapPart.getEnvelope();
	        SOAPBody body = env.getBody();
 
	        
			Name bodyName = soapFactory.createName("checkAgnetAccount","", "http://tempuri.org");
			Name bodyName1 = soapFactory.createName("sForD");
			Name bodyName2 = soapFactory.createName("sBossID");
			Name bodyName3 = soapFactory.createName("sAssistID");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);

			SOAPElement e1 = bodyElement.addChildElement(bodyName1);
			SOAPElement e2 = bodyElement.addChildElement(bodyName2);
			SOAPElement e3 = bodyElement.addChildElement(bodyName3);
			
			bodyElement.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
			
			e1.addTextNode(forD);
			e2.addTextNode(bossID);
			e3.addTextNode(assistID);

	        // The SAAJ message built above is only written to standard output; the request
	        // actually sent is built by the Axis Call below.
	        message.writeTo(System.out);
	        message.saveChanges();
		
			// Now let's build a Call, starting with the endpoint
			org.apache.axis.client.Call call = (org.apache.axis.client.Call) service.createCall();
			call.setTargetEndpointAddress(endpoint);

			call.setUseSOAPAction(true);
			call.setSOAPActionURI(soapAction);

			call
					.setOperationName(new javax.xml.namespace.QName(namespace,
							"checkAgnetAccount"));

			call.addParameter("sForD", org.apache.axis.encoding.XMLType.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("sBossID", org.apache.axis.encoding.XMLType.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.addParameter("sAssistID", org.apache.axis.encoding.XMLType.XSD_STRING,
					javax.xml.rpc.ParameterMode.IN);
			call.setReturnType(org.apache.axis.encoding.XMLType.XSD_STRING);
		    // Setup the SOAP action
		    call.setUseSOAPAction(true);
		    // Sets the same namespace-plus-operation SOAP action again.
		    call.setSOAPActionURI(namespace + "checkAgnetAccount");

			// Invoke the call and get the return value
			String res = "";
			String[] params = new String[3];
			params[0] = forD;
			params[1] = bossID;
			params[2] = assistID;
			
			try {
				// Arguments are positional and follow the addParameter order sForD, sBossID,
				// sAssistID; a failed invoke leaves res empty, so the result is false.
				res = (String) call.invoke(params);
			} catch (Exception ee) {
				System.out.println(ee.toString());
			}
			rtn = "true".equalsIgnoreCase(res);			
		} catch (Exception e) {
			log.error("add-bistream-soap-error:"+e.toString());
		}
		return rtn;
		
	}
}
