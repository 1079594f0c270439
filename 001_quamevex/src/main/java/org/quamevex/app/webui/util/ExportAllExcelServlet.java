/*
 * Streams every item that is not withdrawn as an .xlsx spreadsheet download, but only when the
 * request's token parameter matches the configured export token. GET and POST both go to
 * processMainPage. It collects the items and wraps them in a BrowseInfo, then asks that object for
 * the field list and for one value map per item. The first sheet row holds the field names, and
 * each following row holds one item's values as text cells. Without a matching token, no
 * BrowseInfo is built and the user is sent to the no-data message page instead.
 */
package org.quamevex.app.webui.util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.browse.BrowseInfo;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Datetime;

public class ExportAllExcelServlet extends DSpaceServlet{
	
	@Override
	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException {
		processMainPage(context, request, response);
	}
	
	@Override
	protected void doDSPost(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException
	{
		processMainPage(context, request, response);
	}
	
	
	protected void processMainPage(Context context, HttpServletRequest request,
			HttpServletResponse response)
	{

		try {
			
			List allItems = new ArrayList();
			BrowseInfo browseInfo = null;
			
			// Only requests carrying the export token (webui.export.all.token) get the full list of non-withdrawn items
			String token = ConfigurationManager.getProperty("webui.export.all.token");
			// The null check on the property comes first, so an unset token refuses the export
			// instead of throwing a NullPointerException from token.equals.
			if (token != null && token.equals(request.getParameter("token"))) {
				try {
					// Items are gathered into memory so BrowseInfo gets the full list and its
					// size. If iteration fails partway, the exception is only printed and the
					// items read so far are still exported.
					ItemIterator itemIter = Item.findAll(context);
					while (itemIter.hasNext()) {
						Item tmpItem = itemIter.next();
						if (!tmpItem.isWithdrawn()) {
							allItems.add(tmpItem);
						}
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}
				
				// This is built even when the list is empty, so a repository with no items yields
				// a header-only sheet rather than the no-data page.
				browseInfo = new BrowseInfo(allItems,0,allItems.size(),0);
			}
			

			// browseInfo stays null only when the token check did not pass.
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
			String filename = ConfigurationManager.getProperty("dspace.shortname")+"-export-"+datetime+".xlsx";
			response.setContentType("application/vnd.ms-excel");
			response.setHeader("Content-disposition","attachment;filename="+filename);
			
			// Each result is a Hashtable keyed by field name with dots written as dashes, which is
			// why the cell loop converts the name before its lookup.
			ArrayList results = browseInfo.getMapResults(request.getContextPath());
			
			ArrayList fields = browseInfo.getListFields();
	        browseInfo.getHideFields();
			
			// SXSSFWorkbook keeps only a window of recent rows in memory and spills older ones to
			// temporary files; the dispose() call in the finally block deletes those files.
			SXSSFWorkbook wb = new SXSSFWorkbook();
			Sheet sheet = wb.createSheet("export");
			
			int rowNum = 0;
			Row row = sheet.createRow((short)rowNum);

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
				
				// Header text shows dashes as dots, so a field named dc-title appears as dc.title.
				row.createCell((short)i).setCellValue(field.replaceAll("-","\\."));
			}
			rowNum++;
			
			for (int i=0; i < results.size(); i++)
			{
				// A null result still gets a row of empty cells, so sheet rows stay one per
				// result.
				Hashtable data = (results.get(i) != null ? (Hashtable)results.get(i) : new Hashtable());
				row = sheet.createRow(rowNum);
				for (int k=0; k < fields.size(); k++)
				{
					Hashtable fieldData = (Hashtable)fields.get(k);
					// A null field entry ends this row early, leaving its later columns without
					// cells.
					if (fieldData == null) break;

					String field = (String)fieldData.get("name");
					field = field.replaceAll("\\.", "-");
					// A missing value becomes an empty string, so each column before any break
					// gets a cell.
					String value = (data.get(field) != null ? (String)data.get(field) : "");
					
					Cell cell = row.createCell((short)k);
					cell.setCellType(Cell.CELL_TYPE_STRING);
					XSSFRichTextString srts = new XSSFRichTextString(value);
					cell.setCellValue(srts);
				}
				rowNum++;
			}
			// A write failure is printed, and the temporary files are still removed by the finally
			// block.
			try{
				ServletOutputStream out = response.getOutputStream();
			    wb.write(out);
			    out.flush();
			    out.close();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
			} finally {
				wb.dispose();
			}
		} catch (Error er) {
			System.out.println(er);
		}
	}
}
