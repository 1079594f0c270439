/*
 * Servlet that answers a single-sign-on session check: it takes a session ID from a SOAP request
 * body or a request parameter, asks a configured remote service about that session, and replies
 * with a SOAP envelope describing the user. doPost resolves the ID through getSessIDFromSOAP and
 * passes it, with a return link, to doSendRequest, which fetches and parses the remote XML, runs
 * status checks and writes the reply. codeTransfer prepares incoming field values and escapeXml
 * prepares outgoing ones. Both XML parsers share the IGNORE_ENTITIES resolver.
 */
package org.quamevex.app.webui.servlet.sso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.soap.Body;
import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.util.xml.XMLParserUtils;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.core.ConfigurationManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GetUserInfo extends DSpaceServlet
{
	/** log4j category */
	private static Logger log = Logger.getLogger(GetUserInfo.class);

	// Resolves every external entity to empty content
	private static final EntityResolver IGNORE_ENTITIES = new EntityResolver()
	{
		// Both parsers in this class install this resolver, so a DOCTYPE naming an external entity
		// parses as if that entity were empty instead of the parser fetching it.
		public InputSource resolveEntity(String publicId, String systemId)
		{
			return new InputSource(new StringReader(""));
		}
	};


	@ Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		String  strLocale = (request.getSession().getAttribute("locale") != null ? (String)request.getSession().getAttribute("locale") : "");
		//get param 
		String sess = "";
		// Failures here are dropped, leaving sess empty so the parameter fallback below still
		// runs.
		try{
			sess = this.getSessIDFromSOAP(request,response);
		}catch(Exception e){
			
		}
		// Without a linkFrom parameter, this request's own URL is passed on as the return link.
		String linkFrom = (request.getParameter("linkFrom") != null ? request.getParameter("linkFrom") : request.getRequestURL().toString());
		// A session ID from the SOAP body takes precedence; the sess parameter is used only when
		// the body yielded nothing.
		if (sess.length() == 0) {
			sess = (request.getParameter("sess") != null ? request.getParameter("sess") : "");
		}
		// With no session ID at all, no response body is written; getSessIDFromSOAP has only set
		// the text/xml content type.
		if ( sess.length()  > 0) {
			
			doSendRequest(request, response, sess, linkFrom);		
		} 
		
	
	}
	
	

    /**
     * Returns the trimmed text of the first SessionID element inside the first checkSession body
     * entry that has one, e.g. <checkSession><SessionID> abc </SessionID></checkSession> yields
     * abc. An empty body, no match or a parse error gives an empty string; errors are logged, not
     * thrown.
     */
    protected String getSessIDFromSOAP(HttpServletRequest request, HttpServletResponse response) throws SOAPException, ServletException, IOException {

        System.out.println("--------getContent-getUerInfo----------"+request.getContentLength());
        if (request.getContentLength() > 0) {
            try {
                BufferedReader reader = request.getReader();
                DocumentBuilder xdb = XMLParserUtils.getXMLDocBuilder();
                xdb.setEntityResolver(IGNORE_ENTITIES);
                Document doc = xdb.parse(new InputSource(reader));
                if( doc == null) {
                    throw new SOAPException(Constants.FAULT_CODE_CLIENT, "parsing error");
                }
                Envelope env = Envelope.unmarshall(doc.getDocumentElement());
                //processing request.body
                Body body =env.getBody();
                Vector bodyEntries = body.getBodyEntries();
                StringWriter sr = new StringWriter();
                Element el;
                for (Enumeration e = bodyEntries.elements();e.hasMoreElements();) {                    
                    el = (org.w3c.dom.Element)e.nextElement();
                    // Matched on the full node name, so a prefixed name such as ns:checkSession
                    // does not match.
                    if( "checkSession".equals(el.getNodeName().trim())){
                        NodeList nlist = el.getElementsByTagName("SessionID");
                        for(int k=0;k< nlist.getLength();k++){
                            Node node =nlist.item(k);
                            if(null != node){
                                // An empty SessionID element has no first child, so this throws
                                // NullPointerException, which the catch below logs before
                                // returning an empty string.
                                String rtn = node.getFirstChild().getNodeValue();
                                return rtn.trim();
                            }
                        }
                    }
                
                }
            } catch (Exception e) {
                log.error(e.toString());
            }
        }
        // Reached only when no ID was found; a found ID returns before this.
        response.setContentType("text/xml");
        return "";
    }

	
	
	/**
	 * Queries the configured service for sess and writes a SOAP checkSessionResult reply. The
	 * fetched document must hold a checkSessionResponse element whose grandchildren are the user
	 * fields; Valid is 1 only if some field arrived and every check below passes.
	 */
	private void doSendRequest(HttpServletRequest request,
			HttpServletResponse response, String sess, String linkFrom) throws ServletException, IOException
	{        
		 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	     DocumentBuilder db = null;
	     boolean isValid = false;
	     boolean doParse = true;
	     String errorMsg = "";
	     Hashtable ssoUser = new Hashtable();
	     // If no builder can be made, db stays null and the later parse throws, which is caught
	     // and handled as an unparsable reply.
	     try
	     {
	      db = dbf.newDocumentBuilder();
	      db.setEntityResolver(IGNORE_ENTITIES);
	     }
	     catch (ParserConfigurationException pce)
	     { }
	     
	     String url = ConfigurationManager.getProperty("sso.requestdata_url.ntu");
	     
	     url += "?sess=" + URLEncoder.encode(sess, "UTF-8") + "&linkFrom=" + URLEncoder.encode(linkFrom, "UTF-8");
	     
	     GetUserInfo.log.info("doSendRequest" +sess +" "+ url);
	     
	     // Opening a connection is only a reachability probe; failure skips parsing. The document
	     // itself is fetched again by db.parse.
	     try
	     {
	       URL urltest = new URL(url);
	       urltest.openConnection().connect();
	     }
	     catch (IOException e)
	     {
	       GetUserInfo.log.error(e.toString());
	       
	       doParse = false;
	     }
	     
	     String netid = "";
	     StringBuffer userInfo = new StringBuffer();
	     if (doParse)
	     {
	       Document doc = null;
	       try
	       {
	         doc = db.parse(url);
	       }
	       catch (Exception e)
	       {
	         doParse = false;
	         System.out.println(e.toString());
	       }
	       // A missing document and a missing checkSessionResponse element both count as a parse
	       // failure.
	       if ((doc != null) && (doc.getElementsByTagName("checkSessionResponse").item(0) != null))
	       {
	         String rootName = "checkSessionResponse";
	         NodeList nl = doc.getElementsByTagName(rootName);
	         
	         NamedNodeMap atts = nl.item(0).getAttributes();
	         
	         Hashtable user = new Hashtable();
	         NodeList results = nl.item(0).getChildNodes();
	         // Only two levels are read: children of checkSessionResponse are containers, and
	         // their element children that have content become fields; text nodes and empty
	         // elements are skipped.
	         for (int i = 0; i < results.getLength(); i++)
	         {
	           Node result = results.item(i);
	           NodeList nl2 = result.getChildNodes();
	           if (nl2.getLength() > 0) {
	             for (int k = 0; k < nl2.getLength(); k++)
	             {
	               Node nd2 = nl2.item(k);
	               if ((nd2.getFirstChild() != null) && (Node.ELEMENT_NODE == nd2.getNodeType())) {
	                 // Each value is rewritten by codeTransfer, then percent-decoded as Big5
	                 // bytes; a later element with the same name replaces an earlier one.
	                 ssoUser.put(nd2.getNodeName(), URLDecoder.decode(codeTransfer(nd2.getFirstChild().getNodeValue().toString(), 3, "%"), "big5"));
	               }
	             }
	           }
	         }
	         // Validity starts true merely because some field arrived; the checks below can only
	         // clear it.
	         if (!ssoUser.isEmpty()) {
	           isValid = true;
	         }
	         netid = ssoUser.get("SEQ") != null ? ssoUser.get("SEQ").toString() : "";
	         String email = ssoUser.get("AccountName") + "@" + ConfigurationManager.getProperty("sso.email_server");
	         String name_ch = ssoUser.get("ChineseName") != null ? ssoUser.get("ChineseName").toString() : "";
	         String from_ip = ssoUser.get("FromIP") != null ? ssoUser.get("FromIP").toString() : "";
	         
	         String UNIT = ssoUser.get("UNIT") != null ? ssoUser.get("UNIT").toString() : "";
	         String UNITA = ssoUser.get("UNITA") != null ? ssoUser.get("UNITA").toString() : "";
	         String UNITB = ssoUser.get("UNITB") != null ? ssoUser.get("UNITB").toString() : "";
	         String title = ssoUser.get("Title") != null ? ssoUser.get("Title").toString() : "";
	         String AccountStatusCode = ssoUser.get("AccountStatusCode") != null ? ssoUser.get("AccountStatusCode").toString() : "";
	         String AccountTypeCode = ssoUser.get("AccountTypeCode") != null ? ssoUser.get("AccountTypeCode").toString() : "";
	         // This is an else-if chain, so only the first failing check adds a message. An absent
	         // status field fails because the empty string is not 0, except AccountStatusCode,
	         // which may be absent.
	         if (!"0".equals(ssoUser.get("FormatStatusCode") != null ? ssoUser.get("FormatStatusCode").toString() : "")) {
	           errorMsg = errorMsg + " input format invalid";
	           isValid = false;
	         } else if (!"0".equals(ssoUser.get("ServerStatusCode") != null ? ssoUser.get("ServerStatusCode").toString() : "")) {
	           errorMsg = errorMsg + " db unnormal";
	           isValid = false;
	         } else if (!"0".equals(ssoUser.get("SessionStatusCode") != null ? ssoUser.get("SessionStatusCode").toString() : "")) {
	           errorMsg = errorMsg + " db error";
	           isValid = false;
	         } else if ((AccountStatusCode.length() > 0) && ("0or".indexOf(AccountStatusCode) < 0)) {
	           errorMsg = errorMsg + " account status invalid";
	           isValid = false;
	         } else if (!"0".equals(ssoUser.get("ViolateStatus") != null ? ssoUser.get("ViolateStatus").toString() : "")) {
	           errorMsg = errorMsg + " violate status";
	           isValid = false;
	         }
	         // Type a is always invalid; type u is invalid unless SEQ starts with D, F, Z, C or Q
	         // in either case, e.g. d1234 keeps its state and A1234 is rejected.
	         if ("a".equals(AccountTypeCode)) {
	           isValid = false;
	         } else if ("u".equals(AccountTypeCode)) {
	           String compare = "DFZCQ";
	           if (netid.length() == 0) {
	             isValid = false;
	           } else if (compare.indexOf(netid.substring(0, 1).toUpperCase()) < 0) {
	             isValid = false;
	           }
	         }
	         // SEQ is reported even for an invalid user; the other fields only when valid.
	         if (netid.length() > 0) {
	           userInfo.append("<SEQ>" + netid + "</SEQ>");
	         }
	         if (isValid)
	         {
	           if (netid.length() > 0) {
	             userInfo.append("<Email>" + email + "</Email>");
	           }
	           if (name_ch.length() > 0) {
	             userInfo.append("<FirstName>" + escapeXml(name_ch) + "</FirstName>");
	           }
	           if (from_ip.length() > 0) {
	             userInfo.append("<FromIP>" + from_ip + "</FromIP>");
	           }
	           if (UNIT.length() > 0) {
	             userInfo.append("<UnitCode>" + UNIT + "</UnitCode>");
	           }
	           if (UNITA.length() > 0) {
	             // UNITA is non-empty here, so the name is always UNITA:UNITB, e.g. Physics and
	             // Lab give Physics:Lab, or Physics: when UNITB is absent.
	             userInfo.append("<UnitName>" + escapeXml(UNITA + (UNITA.length() > 0 ? "" 
	                 + ":" + UNITB : "")) + "</UnitName>");
	           }
	           if (AccountTypeCode.length() > 0) {
	             userInfo.append("<Type>" + AccountTypeCode + "</Type>");
	           }
	         }
	         userInfo.append("<Valid>" + (isValid ? "1" : "0") + "</Valid>");
	       }
	       else
	       {
	         doParse = false;
	       }
	     }
	     // The probe, fetch and response-element failures all end with this one message.
	     if (!doParse) {
	       errorMsg = " can't parse xml file";
	     }

	   
	    StringBuffer xmlContent = new StringBuffer("");        
	    
	       
	       response.setContentType("text/xml");
           OutputStream os = response.getOutputStream();
	       // The writer encodes UTF-8 to match the encoding declared in the XML header below.
	       OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
	       
	  
	    
	       xmlContent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	       xmlContent.append("\n");
	       xmlContent.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
	       xmlContent.append("\n");
	       xmlContent.append("<soap:Body>");
	       xmlContent.append("\n");
	       xmlContent.append("<checkSessionResult>");
	       xmlContent.append("\n");       	       
	       // The session ID is echoed back escaped whether or not the lookup succeeded.
	       xmlContent.append("<SessionID>"+escapeXml(sess)+"</SessionID>");
	       xmlContent.append("\n");
	       if (userInfo.length() > 0) {
	           xmlContent.append(userInfo);
	       }
	       if (errorMsg.length() > 0)	   {
	           xmlContent.append("<Message>" + errorMsg + "</Message>");
	       }
	       xmlContent.append("</checkSessionResult>");
	       xmlContent.append("\n");
	       xmlContent.append("</soap:Body>");
	       xmlContent.append("\n");
	       xmlContent.append("</soap:Envelope>");
	          	
	       PrintWriter pw = new PrintWriter(osw);
	       pw.print(xmlContent.toString());       
	       // Closing the PrintWriter flushes and closes the wrapped writer and the response
	       // stream.
	       pw.close(); 
	
	}

	/**
	 * Replaces the five XML special characters with predefined entities, e.g. Tom & "Jo" becomes
	 * Tom &amp; &quot;Jo&quot;; value must be non-null.
	 */
	private static String escapeXml(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Makes characters trailing a percent escape into escapes themselves so URLDecoder reads them
	 * as bytes. Text before the first splitter is kept; each later piece keeps its first bit-1
	 * characters and turns every further character into splitter plus its hex code. With bit 3 and
	 * %, ab%41Z gives ab%41%5a.
	 */
	protected String codeTransfer(String value, int bit, String splitter)
	  {
	    String rtn = value;
	    // Values without the splitter or shorter than three characters are returned unchanged.
	    if ((value.indexOf(splitter) >= 0) && (value.length() >= 3))
	    {
	      rtn = value.indexOf(splitter) > 0 ? value.substring(0, value.indexOf(splitter)) : "";
	      value = value.substring(value.indexOf(splitter));
	      
	      // value now starts with the splitter, so the first piece is empty; empty pieces,
	      // including those from doubled splitters, are skipped, so a%%41 becomes a%41. split
	      // reads splitter as a regular expression, which for % matches what indexOf finds.
	      String[] parts = value.split(splitter);
	      for (int i = 0; i < parts.length; i++) {
	        if (parts[i].length() > 0) {
	          // Pieces of at most bit-1 characters, e.g. 4 or 41, are copied unchanged after the
	          // splitter.
	          if (parts[i].length() > bit - 1)
	          {
	            rtn = rtn + splitter + parts[i].substring(0, bit - 1);
	            for (char c : parts[i].substring(bit - 1).toCharArray()) {
	              rtn = rtn + splitter + Integer.toHexString(c);
	            }
	          }
	          else
	          {
	            rtn = rtn + splitter + parts[i];
	          }
	        }
	      }
	    }
	    return rtn;
	  }

}
