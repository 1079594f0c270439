/*
 * Tests the XLS, CSV and XML export servlets, which read the item list a browse left in the
 * session, and the token-guarded XLSX export of all items. SearchFixture builds communities,
 * collections and items under a temporary folder; setUp adds an author and an advisor to the
 * rivers item, and tearDown rolls back and restores the fixture. run makes a GET on the shared
 * session with name/value pairs and a response whose setContentType does nothing, then calls the
 * servlet directly. Tests inspect the request and response fields afterwards.
 */
package org.quamevex.app.webui.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quamevex.app.webui.servlet.admin.FileAuthorizeAdminServlet;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.TestContext;
import org.quamevex.search.SearchFixture;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The exports of the item list that FileAuthorizeAdminServlet's browse
 * keeps in the session, read after the browse's context has ended, and the
 * export of all items.
 */
public class ExportServletsTest
{

    @Rule
    public TemporaryFolder dspaceDir = new TemporaryFolder();

    private TestContext context;

    private SearchFixture s;

    /**
     * One session is shared by every run call in a test, so a browse's list carries over to the
     * exports that follow.
     */
    private MockHttpSession session = new MockHttpSession();

    private MockHttpServletRequest request;

    private MockHttpServletResponse response;

    @Before
    public void setUp() throws Exception
    {
        context = new TestContext();
        s = new SearchFixture(context, dspaceDir.getRoot().getPath());
        s.rivers.addMetadata("dc", "contributor", "author", null, "Chen, Wei");
        s.rivers.addMetadata("dc", "contributor", "advisor", null, "Lin, Mei");
    }

    @After
    public void tearDown()
    {
        context.rollback();
        s.restore();
    }

    private void run(HttpServlet servlet, String... params) throws Exception
    {
        request = new MockHttpServletRequest("GET", "/export");
        request.setSession(session);
        request.setAttribute("dspace.context", context);
        // params alternate name and value, so their count must be even.
        for (int i = 0; i < params.length; i += 2)
        {
            request.addParameter(params[i], params[i + 1]);
        }
        response = new MockHttpServletResponse()
        {
            // the mock parses content types with spring-web, which the tests leave out
            public void setContentType(String type)
            {
            }
        };
        servlet.service(request, response);
    }

    /** The cells of the sheet's row joined by "|" */
    private String row(Sheet sheet, int n)
    {
        String cells = "";
        // getLastCellNum is one past the last cell index. Each cell up to it must exist and hold a
        // string.
        for (int i = 0; i < sheet.getRow(n).getLastCellNum(); i++)
        {
            cells += sheet.getRow(n).getCell(i).getStringCellValue() + "|";
        }
        return cells;
    }

    @Test
    public void exportsTheBrowsedItemsAsXlsCsvAndXml() throws Exception
    {
        run(new ExportCsvServlet());
        // Before any browse the session holds no list, so the export forwards to the error page.
        assertEquals("/error/message.jsp", response.getForwardedUrl());

        // The browse of the fixture's collection stores the list in the session. The rollback that
        // follows makes the exports work without the browse's context.
        run(new FileAuthorizeAdminServlet(), "submit_browse", "x", "collection_id", "" + s.f.coll.getID());
        context.rollback();

        run(new ExportExcelServlet());
        Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        // dc.contributor.* gathers every contributor qualifier, so the author and the advisor
        // share one cell, joined by "; ".
        assertEquals("collection|dc.date.issued|dc.title|dc.contributor.*|dc.type|bitstream|url|", row(sheet, 0));
        assertTrue(row(sheet, 1), row(sheet, 1).matches("Top / Sub / Coll\\|\\|Water quality in rivers\\|"
                + "Chen, Wei; Lin, Mei\\|Article\\|http.*/bitstream/.*/1/\\|http.*/handle/.*\\|"));
        // A header row plus one row for each of the two browsed items.
        assertEquals(3, sheet.getPhysicalNumberOfRows());

        run(new ExportCsvServlet());
        String csv = response.getContentAsString();
        assertTrue(csv, csv.startsWith("collection,dc.date.issued,dc.title,dc.contributor.*,dc.type,bitstream,url"));
        // The contributor cell contains a comma, so CSV quotes it.
        assertTrue(csv, csv.contains("Top / Sub / Coll,,Water quality in rivers,\"Chen, Wei; Lin, Mei\",Article,"));

        run(new ExportXmlServlet());
        String xml = response.getContentAsString();
        // Each value sits on its own line between its tags.
        assertTrue(xml, xml.contains("<dc.contributor>\nChen, Wei; Lin, Mei\n</dc.contributor>"));
        assertTrue(xml, xml.contains("<dc.title>\nWater supply planning\n</dc.title>"));
    }

    @Test
    public void exportsAllItemsAsXlsxOnlyWithTheToken() throws Exception
    {
        String token = ConfigurationManager.getProperty("webui.export.all.token");
        ConfigurationManager.setProperty("webui.export.all.token", "export9");
        File temp = dspaceDir.newFolder("poifiles");
        // POI's temporary files are redirected into this folder, so the test can check they are
        // deleted after the XLSX is written.
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(temp));
        try
        {
            run(new ExportAllExcelServlet(), "token", "NoOneShallPass");
            // A wrong token yields the nodata message instead of a workbook.
            assertEquals("jsp.general.nodata", request.getAttribute("message.key"));

            run(new ExportAllExcelServlet(), "token", "export9");
            // the workbook's temporary files are gone
            assertEquals(0, temp.list().length);
        }
        finally
        {
            // The finally block restores POI's default temp-file location and the old token even
            // if an assertion fails.
            TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy());
            ConfigurationManager.setProperty("webui.export.all.token", token);
        }
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
        String rows = "";
        for (Row r : sheet)
        {
            rows += row(sheet, r.getRowNum()) + "\n";
        }
        // An item with no date, author or type leaves those cells empty.
        assertTrue(rows, rows.contains("Top / Other||Mountain water||||http"));
        assertTrue(rows, rows.contains("|Water quality in rivers|Chen, Wei; Lin, Mei|Article|http"));
    }
}
