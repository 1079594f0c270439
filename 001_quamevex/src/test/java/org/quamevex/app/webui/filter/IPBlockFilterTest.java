/*
 * Checks IPBlockFilter against block files written under a temporary dspace.dir. Each file in
 * filter/block is named by an address or an address pattern and holds either key=value lines (url,
 * reason) or free text. setUp points dspace.dir at the temporary folder and tearDown puts back the
 * saved value, so later tests see the real setting again. The request helper counts a request that
 * reached the chain as passed; otherwise it requires the forward to /error/block.jsp and returns
 * the message attribute.
 */
package org.quamevex.app.webui.filter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.ConfigurationManager;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class IPBlockFilterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Value of dspace.dir before the test, restored in tearDown.
     */
    private String dspaceDir;

    @Before
    public void setUp() throws Exception
    {
        dspaceDir = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", folder.getRoot().getPath());
        // The filter reads block files from filter/block under dspace.dir; mkdirs creates that
        // folder so block() can write into it.
        new File(folder.getRoot(), "filter/block").mkdirs();
    }

    @After
    public void tearDown()
    {
        ConfigurationManager.setProperty("dspace.dir", dspaceDir);
    }

    /**
     * The file is named after the address or pattern, so writing the same name again in a test
     * replaces the earlier text.
     */
    private void block(String name, String text) throws Exception
    {
        FileWriter out = new FileWriter(new File(folder.getRoot(), "filter/block/" + name));
        out.write(text);
        out.close();
    }

    /** @return the block message, or null when the request passed */
    private String request(String address, String uri) throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setRemoteAddr(address);
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        new IPBlockFilter().doFilter(request, response, chain);
        if (chain.getRequest() != null)
        {
            return null;
        }
        assertEquals("/error/block.jsp", response.getForwardedUrl());
        return (String) request.getAttribute("message");
    }

    @Test
    public void blocksAddressesThatHaveABlockFile() throws Exception
    {
        block("10.1.2._", "reason=range blocked");
        block("10.1.2.3", "url=/eperson\nreason=no e-person pages");
        block("10.5.5.5", "");
        // Lines starting with # are kept as message text, each followed by "<br>", rather than
        // being skipped.
        block("10.6.6.6", "# spam\n# abuse");
        block("10.7.7.7", "Blocked: spam");

        assertEquals("range blocked", request("10.1.2.9", "/"));
        assertNull(request("10.1.3.9", "/"));
        // the exact address wins over the pattern, and narrows the block to its url
        assertNull(request("10.1.2.3", "/"));
        assertEquals("no e-person pages", request("10.1.2.3", "/eperson"));
        // a file without properties blocks with its text as the message
        assertEquals("# spam<br># abuse<br>", request("10.6.6.6", "/"));
        assertEquals("Blocked: spam<br>", request("10.7.7.7", "/"));
        // An empty file still blocks; only the presence of a message is required, not its text.
        assertNotNull(request("10.5.5.5", "/"));
        // images, style sheets and scripts are never blocked; other paths that only name them are
        assertNull(request("10.1.2.9", "/image/logo.gif"));
        assertEquals("range blocked", request("10.1.2.9", "/handle/123456789/1/image.jpg"));
    }

    @Test
    public void showsTheErrorPageWhenTheRequestFails() throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The servlet behind the chain throws; the filter must catch the exception and answer 500
        // with a forward to /error/internal.jsp, since an escaping exception would fail the test.
        new IPBlockFilter().doFilter(new MockHttpServletRequest("GET", "/"), response,
                new MockFilterChain(new HttpServlet()
                {
                    protected void service(HttpServletRequest req, HttpServletResponse resp)
                    {
                        throw new NumberFormatException("For input string: \"abc\"");
                    }
                }));
        assertEquals(500, response.getStatus());
        assertEquals("/error/internal.jsp", response.getForwardedUrl());
    }
}
