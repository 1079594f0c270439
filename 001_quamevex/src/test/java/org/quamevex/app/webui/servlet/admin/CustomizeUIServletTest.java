/*
 * Tests the admin servlet that saves uploaded interface images and style settings. Requests are
 * built as multipart bodies by hand, and the servlet is constructed while the configured base
 * directory points at a temporary folder, so files land there. After a save, the test renders the
 * layout tag and checks that the stored logo and colour reach the page. The second test checks
 * which part names and file names are accepted. setUp records the colour property, and tearDown
 * puts it back.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.app.webui.jsptag.LayoutTag;
import org.quamevex.core.ConfigurationManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

public class CustomizeUIServletTest
{
    /**
     * The configuration key of the object header colour, which is both posted as a form field and
     * read back.
     */
    private static final String COLOR = "ui.style.object_header.color";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String color;

    private CustomizeUIServlet servlet;

    @Before
    public void setUp()
    {
        // the servlet saves under the dspace.dir it finds when made
        String dspaceDir = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", dir.getRoot().getPath());
        servlet = new CustomizeUIServlet();
        // The old base directory is restored right away; the servlet made in the previous step
        // keeps the temporary one.
        ConfigurationManager.setProperty("dspace.dir", dspaceDir);
        color = ConfigurationManager.getProperty(COLOR);
    }

    @After
    public void tearDown()
    {
        // A colour that was unset before the test is restored as an empty string.
        ConfigurationManager.setProperty(COLOR, color == null ? "" : color);
    }

    /** parts: name, file name (null for a text field), content */
    private MockHttpServletRequest post(String... parts) throws Exception
    {
        StringBuilder body = new StringBuilder();
        // The parts come in triples of name, file name and content. For example, the triple logo,
        // a.gif, x becomes a part with name "logo", filename "a.gif" and body x. A null file name
        // leaves out the filename attribute, which makes the part a text field.
        for (int i = 0; i < parts.length; i += 3)
        {
            body.append("--B\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"')
                    .append(parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"")
                    .append("\r\n\r\n").append(parts[i + 2]).append("\r\n");
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ir-admin/customize-ui")
        {
            // setContentType needs spring-web
            public String getContentType()
            {
                return "multipart/form-data; boundary=B";
            }
        };
        // The closing boundary "--B--" ends the body, and the bytes are UTF-8 to match what read
        // decodes.
        request.setContent(body.append("--B--\r\n").toString().getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        assertEquals("/ir-admin/customize-ui.jsp", response.getForwardedUrl());
        return request;
    }

    private String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(dir.getRoot(), path).toPath()), "UTF-8");
    }

    @Test
    public void savesTheLogoAndColourThatTheFrameShows() throws Exception
    {
        MockHttpServletRequest request = post("logo", "my-logo.gif", "GIF89a-logo",
                COLOR, null, "#123456", "submit", null, "Save");
        // The upload is stored as image/logo.gif whatever file name it was sent under.
        assertEquals("GIF89a-logo", read("image/logo.gif"));
        assertEquals("#123456", ConfigurationManager.getProperty(COLOR));
        // The image map holds the stored path relative to the base directory, built with the
        // platform's separator.
        assertEquals("image" + File.separator + "logo.gif",
                ((CustomizeUIServlet.ImageMap) request.getAttribute("img_map")).get("logo"));
        assertTrue(((java.util.List) request.getAttribute("color_array")).contains(COLOR));

        // The layout tag is run on a mock page context, and its output must show both the saved
        // logo and the saved colour.
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(null, null, response);
        LayoutTag layout = new LayoutTag();
        layout.setPageContext(page);
        layout.doStartTag();
        layout.doEndTag();
        page.getOut().flush();
        String html = response.getContentAsString();
        assertTrue(html, html.contains("<img src='/image/logo.gif'"));
        assertTrue(html, html.contains("#123456"));
    }

    @Test
    public void onlyKnownNamesAreSavedAndABlankFileKeepsTheImage() throws Exception
    {
        post("tab", "t.jpg", "tab-1", "logo", "a.gif", "logo-1");
        // An empty file name leaves the earlier logo in place. A part under an unknown name with a
        // path in its file name writes nothing. A text field other than the colour does not change
        // its property.
        post("logo", "", "", "evil", "../../evil.gif", "x", "dspace.name", null, "Changed");
        assertEquals("tab-1", read("tab/tab.jpg"));
        assertEquals("logo-1", read("image/logo.gif"));
        // Only the image and tab directories exist under the root after both posts.
        assertEquals(2, dir.getRoot().list().length); // image and tab
        assertFalse(new File(dir.getRoot(), "image/evil.gif").exists());
        assertFalse("Changed".equals(ConfigurationManager.getProperty("dspace.name")));
    }
}
