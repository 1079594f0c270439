/*
 * Stand-in for the outside SSO sign-in server (not part of quamevex, not a
 * rebuild of it): a small HTTP server on 127.0.0.1 that the sso.* settings of
 * dspace.cfg point at. Nobody is known in advance: whoever signs in names the
 * account on a plain form.
 *
 *   GET  /login?linkFrom=URL   the sign-in form (SSOServlet sends the browser
 *                              here; linkFrom is the address to return to)
 *   POST /login                signs the account in: a new session id, and a
 *                              redirect to linkFrom with sess=ID
 *   GET  /userinfo?sess=ID     the session check GetUserInfo sends: XML
 *                              checkSessionResponse/checkSessionResult with
 *                              the fields given at sign-in, each value as
 *                              %XX bytes of its Big5 form (GetUserInfo
 *                              decodes it so); an unknown or expired session
 *                              gets SessionStatusCode 1
 *
 * Run: 001_quamevex/bin/dsrun sso.SsoServer PORT [SECONDS]
 * (sessions live SECONDS, by default 3600, in memory only).
 */
package sso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SsoServer
{
    /** The fields of the form, as the session check names them */
    private static final String[][] FIELDS = { { "AccountName", "Account name" },
            { "ChineseName", "Name" }, { "UNIT", "Unit code" },
            { "UNITA", "Unit name" }, { "UNITB", "Sub-unit name" } };

    private static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<String, Map<String, String>>();

    private static final SecureRandom random = new SecureRandom();

    private static long lifetime = 3600 * 1000L;

    public static void main(String[] args) throws IOException
    {
        if (args.length > 1)
        {
            lifetime = Long.parseLong(args[1]) * 1000L;
        }
        start(Integer.parseInt(args[0]));
        System.out.println("SSO stand-in on http://127.0.0.1:" + args[0] + "/login");
    }

    /** Start the server on 127.0.0.1:port */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", SsoServer::login);
        server.createContext("/userinfo", SsoServer::userInfo);
        server.start();
        return server;
    }

    private static void login(HttpExchange ex) throws IOException
    {
        if (!"POST".equals(ex.getRequestMethod()))
        {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            StringBuilder page = new StringBuilder("<html><body><h1>Sign in (SSO stand-in)</h1>"
                    + "<form method=\"post\" action=\"/login\">");
            page.append("<input type=\"hidden\" name=\"linkFrom\" value=\"").append(html(q.get("linkFrom"))).append("\">");
            for (String[] f : FIELDS)
            {
                page.append("<p>").append(f[1]).append(": <input name=\"").append(f[0]).append("\"></p>");
            }
            page.append("<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>");
            send(ex, 200, "text/html; charset=UTF-8", page.toString());
            return;
        }
        Map<String, String> form = parse(new String(readAll(ex.getRequestBody()), "UTF-8"));
        String linkFrom = form.get("linkFrom");
        if (form.get("AccountName").length() == 0 || linkFrom.length() == 0)
        {
            send(ex, 400, "text/plain", "An account name and linkFrom are needed.");
            return;
        }
        Map<String, String> user = new LinkedHashMap<String, String>();
        user.put("SEQ", form.get("AccountName"));
        for (String[] f : FIELDS)
        {
            user.put(f[0], form.get(f[0]));
        }
        user.put("FromIP", ex.getRemoteAddress().getAddress().getHostAddress());
        user.put("expires", String.valueOf(System.currentTimeMillis() + lifetime));
        byte[] b = new byte[16];
        random.nextBytes(b);
        String sess = hex(b);
        sessions.put(sess, user);
        ex.getResponseHeaders().set("Location", linkFrom + (linkFrom.indexOf('?') >= 0 ? "&" : "?") + "sess=" + sess);
        send(ex, 302, "text/plain", "");
    }

    private static void userInfo(HttpExchange ex) throws IOException
    {
        String sess = parse(ex.getRequestURI().getRawQuery()).get("sess");
        Map<String, String> user = sessions.get(sess);
        if (user != null && Long.parseLong(user.get("expires")) < System.currentTimeMillis())
        {
            sessions.remove(sess);
            user = null;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<checkSessionResponse><checkSessionResult>");
        xml.append("<FormatStatusCode>").append(sess.length() > 0 ? 0 : 1).append("</FormatStatusCode>");
        xml.append("<ServerStatusCode>0</ServerStatusCode>");
        xml.append("<SessionStatusCode>").append(user != null ? 0 : 1).append("</SessionStatusCode>");
        if (user != null)
        {
            xml.append("<AccountStatusCode>0</AccountStatusCode><ViolateStatus>0</ViolateStatus>");
            for (Map.Entry<String, String> e : user.entrySet())
            {
                if (!"expires".equals(e.getKey()))
                {
                    xml.append('<').append(e.getKey()).append('>').append(hex(e.getValue()))
                            .append("</").append(e.getKey()).append('>');
                }
            }
        }
        xml.append("</checkSessionResult></checkSessionResponse>\n");
        send(ex, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /** Every byte of the Big5 form of the value as %XX */
    private static String hex(String value) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : value.getBytes("Big5"))
        {
            sb.append('%').append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The parameters of a query or form body; a missing one reads as "" */
    private static Map<String, String> parse(String s) throws IOException
    {
        Map<String, String> m = new HashMap<String, String>()
        {
            public String get(Object key)
            {
                String v = super.get(key);
                return (v == null) ? "" : v;
            }
        };
        if (s != null)
        {
            for (String pair : s.split("&"))
            {
                int i = pair.indexOf('=');
                if (i > 0)
                {
                    m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8").trim());
                }
            }
        }
        return m;
    }

    private static String html(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
