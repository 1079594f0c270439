/*
 * Tests the servlet that reads tab-separated people files from a multipart POST, creates e-people
 * from their rows, mails them and reports counts, per-row errors and per-file results as request
 * attributes. The upload helper builds the multipart body by hand, runs the servlet, checks the
 * forward page and commits the test's context so it sees the servlet's rows. The servlet's writes
 * are committed, so tearDown deletes every registration and e-person row whose address starts with
 * the test prefix. The first test also reads the upload's progress through a second request in the
 * same session.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.SmtpSink;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class EpersonFileUploadServletTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private EpersonFileUploadServlet servlet;

    private Context context;

    @Before
    public void setUp() throws Exception
    {
        // the servlet keeps the files under the upload.dir it finds when made
        String uploadDir = ConfigurationManager.getProperty("upload.dir");
        // The temporary folder is set only around the constructor and the old value is put back at
        // once, so later code reads the configured upload.dir.
        ConfigurationManager.setProperty("upload.dir", dir.getRoot().getPath());
        servlet = new EpersonFileUploadServlet();
        ConfigurationManager.setProperty("upload.dir", uploadDir);
        // This context is used only for reading what the servlet wrote and for the cleanup in
        // tearDown.
        context = new Context();
    }

    @After
    public void tearDown() throws Exception
    {
        // the servlet commits its own context
        DatabaseManager.updateQuery(context, "DELETE FROM registrationdata WHERE email LIKE 'eperson-upload-%'");
        DatabaseManager.updateQuery(context, "DELETE FROM eperson WHERE email LIKE 'eperson-upload-%'");
        context.complete();
    }

    /** files: name, content */
    private MockHttpServletRequest upload(String... files) throws Exception
    {
        // Arguments are name/content pairs, so an odd count fails with
        // ArrayIndexOutOfBoundsException at files[i + 1]. For example, upload("a.txt", "x") gives
        // one part named "file" with filename "a.txt" and body "x", followed by the closing
        // "--B--".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < files.length; i += 2)
        {
            body.append("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(files[i]).append("\"\r\n\r\n").append(files[i + 1]).append("\r\n");
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ir-admin/eperson-upload")
        {
            // setContentType needs spring-web
            public String getContentType()
            {
                // The boundary B here must match the "--B" delimiters written into the body, or
                // the servlet finds no parts.
                return "multipart/form-data; boundary=B";
            }
        };
        request.setContent(body.append("--B--\r\n").toString().getBytes("UTF-8"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        // Every upload forwards to the result page, even when some rows or files fail.
        assertEquals("/ir-admin/eperson-uploaded.jsp", response.getForwardedUrl());
        context.commit(); // read what the servlet committed
        // The request is returned because the servlet reports its results as attributes on it and
        // in its session.
        return request;
    }

    @Test
    public void createsTheListedPeopleAndMailsThem() throws Exception
    {
        SmtpSink sink = new SmtpSink();
        // The header row names the columns. This single data row sets sendEmail to Y and gives a
        // password.
        MockHttpServletRequest request = upload("people.txt", "email\tfirstname\tlastname\tpassword\tsendEmail\n"
                + "Eperson-Upload-New@example.org\tMei\tLin\tpw123\tY\n");

        assertEquals(1, request.getAttribute("record_up"));
        assertEquals("people.txt", ((String[]) ((List) request.getAttribute("filelist_up")).get(0))[0]);
        // The address was uploaded in mixed case but is found in lower case.
        EPerson e = EPerson.findByEmail(context, "eperson-upload-new@example.org");
        assertEquals("Mei Lin", e.getFullName());
        assertTrue(e.canLogIn());
        assertTrue(e.checkPassword("pw123"));
        String mail = sink.received();
        // When a password is given, the mail carries it in plain text.
        assertTrue(mail, mail.contains("Password: pw123"));

        // the upload's progress, asked in the same session
        MockHttpServletRequest progress = new MockHttpServletRequest("GET", "/ir-admin/eperson-upload");
        // Only the presence of the parameter matters, so its value is left empty.
        progress.setParameter("GetUploadedPercentage", "");
        progress.setSession(request.getSession());
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(progress, response);
        // A finished upload reports 100.0 percent as plain text in the response body.
        assertEquals("100.0", response.getContentAsString());
    }

    @Test
    public void rowChecksExistingAddressesAndFileTypes() throws Exception
    {
        // This committed person has an address that the upload below repeats.
        EPerson old = EPerson.create(context);
        old.setEmail("eperson-upload-old@example.org");
        old.setFirstName("Old");
        old.update();
        context.commit();
        SmtpSink sink = new SmtpSink();

        // The header has no lastname column. The rows hold, in order, an existing address, an
        // empty address, and a new address with no password and sendEmail Y. A second file with a
        // .doc name is also sent.
        MockHttpServletRequest request = upload("people.txt", "email\tfirstname\tpassword\tsendEmail\n"
                + "eperson-upload-old@example.org\tChanged\t\tN\n"
                + "\tNo-Address-Upload\t\tN\n"
                + "eperson-upload-token@example.org\tTom\t\tY\n",
                "people.doc", "x");

        // Only the third row is created. The existing address and the empty address count as the
        // two failures.
        assertEquals(1, request.getAttribute("record_up"));
        assertEquals(2, request.getAttribute("record_fail"));
        String log = (String) request.getAttribute("errMsg");
        // The log numbers data rows from 1 after the header, so the existing address is row 1 and
        // the empty address is row 2.
        assertTrue(log, log.contains("1\teperson-upload-old@example.org\t already had the same email account"));
        assertTrue(log, log.contains("2\t\t email required"));
        String[] failed = (String[]) ((List) request.getAttribute("filelist_fail")).get(0);
        // The .doc file is rejected as a whole, with its name and a message key.
        assertArrayEquals(new String[] {"people.doc", "jsp.submit.batch.rtnmsg.error.filetype"}, failed);

        // The existing person keeps the first name "Old", so the row's "Changed" is not applied.
        assertEquals("Old", EPerson.findByEmail(context, "eperson-upload-old@example.org").getFirstName());
        // The row with no address creates no e-person at all.
        assertNull(DatabaseManager.querySingle(context, "SELECT * FROM eperson WHERE firstname='No-Address-Upload'"));
        // without a password the mail carries a registration token
        String token = DatabaseManager.querySingle(context,
                "SELECT token FROM registrationdata WHERE email='eperson-upload-token@example.org'")
                .getStringColumn("token");
        assertTrue(sink.received().contains("/register?token=" + token));
    }
}
