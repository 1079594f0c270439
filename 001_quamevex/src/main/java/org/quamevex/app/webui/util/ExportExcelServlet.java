/*
 * Exports the browse results stored in the session's browseInfo attribute as an .xls workbook
 * built with HSSF. The first row holds field names with dashes shown as dots. Each following row
 * holds one result's values as rich-text string cells. The whole workbook is built in memory and
 * only then written to the response. A request without a session writes nothing, and a session
 * without browseInfo leads to the no-data message page.
 */
package org.quamevex.app.webui.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Datetime;

public class ExportExcelServlet extends HttpServlet{

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		doPost(req,resp);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
        // The false argument avoids creating a session; without one, no response body is produced.
        HttpSession session = request.getSession(false);

    	if (session != null) {
			
			// The attribute is expected to be set by whatever page displayed the browse results in
			// this session.
			BrowseInfo browseInfo = (request.getSession().getAttribute("browseInfo") != null ? (BrowseInfo)request.getSession().getAttribute("browseInfo") : null);
			
			if (browseInfo == null) {
				request.setAttribute("message.key", "jsp.general.nodata");
				try {
					JSPManager.showJSP(request, response, "/error/message.jsp");
				} catch (Exception e) {
				}
				return;
			}
			

			String datetime = Datetime.getDateString();
			String author = (request.getParameter("author") != null ) ? request.getParameter("author") : "";
			String filename = ConfigurationManager.getProperty("dspace.shortname")+"-export-"+datetime+".xls";
			response.setContentType("application/vnd.ms-excel");
	        response.setHeader("Content-disposition","attachment;filename="+filename);
			
			
			ArrayList results = browseInfo.getMapResults(request.getContextPath());
			
			ArrayList fields = browseInfo.getListFields();
	        browseInfo.getHideFields();
			
			HSSFWorkbook wb = new HSSFWorkbook();
			HSSFSheet sheet = wb.createSheet("export");
			
			int rowNum = 0;
			
			// Row 0 is the header; rowNum is incremented after it so the data rows start at index
			// 1.
			HSSFRow row = sheet.createRow((short)rowNum);

			for (int i=0; i < fields.size(); i++)
			{
				String field = ((Hashtable)fields.get(i)).get("name").toString();
				String message = "metadata."+field.replaceAll("-","\\.").replaceAll("\\.\\*","");
				if (field.equalsIgnoreCase("collection")) {
					message = "constants.COLLECTION";
				}
				if (field.equalsIgnoreCase("bitstream")) {
					message = "constants.BITSTREAM";
				}
				
				// For example, a field named dc-date-issued gets the header text dc.date.issued.
				row.createCell((short)i).setCellValue(field.replaceAll("-","\\."));
			}
			rowNum++;
			
			for (int i=0; i < results.size(); i++)
			{
				// A null result becomes an empty map, producing a row of empty cells so that rows
				// stay aligned with results.
				Hashtable data = (results.get(i) != null ? (Hashtable)results.get(i) : new Hashtable());
				row = sheet.createRow((short)rowNum);
				for (int k=0; k < fields.size(); k++)
				{
					Hashtable fieldData = (Hashtable)fields.get(k);
					// A null field entry ends this row, so later columns get no cells.
					if (fieldData == null) break;

					String field = (String)fieldData.get("name");
					// Values are keyed by the dashed form of the name, so dots are replaced before
					// the lookup.
					field = field.replaceAll("\\.", "-");
					String value = (data.get(field) != null ? (String)data.get(field) : "");
					
					HSSFCell cell = row.createCell((short)k);
					// The cell is typed as a string before its value is set, so numeric-looking
					// values stay text.
					cell.setCellType(HSSFCell.CELL_TYPE_STRING);
					HSSFRichTextString srts = new HSSFRichTextString(value);
					cell.setCellValue(srts);
				}
				rowNum++;
			}
			// Any failure while writing is printed, and the partly sent response is left as it is.
			try{
				ServletOutputStream out = response.getOutputStream();
			    wb.write(out);
			    out.flush();
			    out.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
			}
		}
	}
}
