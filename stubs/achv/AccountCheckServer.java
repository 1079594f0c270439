/*
 * Stand-in for the outside achievement system's account check (not part of
 * quamevex, not a rebuild of it): a small HTTP server on 127.0.0.1 that the
 * setting achievement.checkaccount_url of dspace.cfg points at. It knows only
 * the accounts it is started with, each with the agent accounts that may act
 * for it.
 *
 *   POST /achv/checkAccount.asmx   the SOAP call checkAgnetAccount that
 *                                  AddBitstreamServlet.verifyLink sends (sForD,
 *                                  sBossID, sAssistID); the answer is a
 *                                  checkAgnetAccountResponse whose
 *                                  checkAgnetAccountResult is true when sBossID
 *                                  is a known account and sAssistID is empty
 *                                  or one of its agents, else false
 *
 * Run: 001_quamevex/bin/dsrun achv.AccountCheckServer PORT ACCOUNT[/AGENT...]...
 * (e.g. 8091 au1 boss2/agent2: au1 alone, and boss2 with its agent agent2).
 */
package achv;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AccountCheckServer
{
    /** Each known account with the agent accounts that may act for it */
    private static final Map<String, Set<String>> accounts = new HashMap<String, Set<String>>();

    public static void main(String[] args) throws IOException
    {
        for (int i = 1; i < args.length; i++)
        {
            String[] names = args[i].split("/");
            accounts.put(names[0], new HashSet<String>(Arrays.asList(names).subList(1, names.length)));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/achv/checkAccount.asmx", AccountCheckServer::check);
        server.start();
        System.out.println("Account check stand-in on http://127.0.0.1:" + args[0]
                + "/achv/checkAccount.asmx for " + accounts.keySet());
    }

    private static void check(HttpExchange ex) throws IOException
    {
        String boss;
        String assist;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
            boss = text(doc, "sBossID");
            assist = text(doc, "sAssistID");
        }
        catch (Exception e)
        {
            send(ex, 400, "text/plain", "A SOAP checkAgnetAccount call is needed: " + e);
            return;
        }
        Set<String> agents = accounts.get(boss);
        boolean known = agents != null && (assist.length() == 0 || agents.contains(assist));
        send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<checkAgnetAccountResponse xmlns=\"http://tempuri.org/\"><checkAgnetAccountResult>" + known
                + "</checkAgnetAccountResult></checkAgnetAccountResponse></soap:Body></soap:Envelope>\n");
    }

    /** The trimmed text of the named parameter of the call; a missing one reads as "" */
    private static String text(Document doc, String name)
    {
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        return (nodes.getLength() == 0) ? "" : nodes.item(0).getTextContent().trim();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
