/*
 * Admin page for replacing site images and UI colour settings, with GET handled exactly like POST.
 * Each request rebuilds an ImageMap of upload field names to file paths relative to the install
 * directory, plus a list of colour property keys. In a multipart submission, files and text fields
 * whose names match those tables are saved or stored as configuration. Both tables are then passed
 * to the customisation JSP.
 */
package org.quamevex.app.webui.servlet.admin;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.quamevex.app.webui.servlet.DSpaceServlet;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;

public class CustomizeUIServlet extends DSpaceServlet {
	private static Logger log = Logger.getLogger(CustomizeUIServlet.class);

	// 上傳的暫存目錄
	private String tempDir = ConfigurationManager.getProperty("dspace.dir")
			+ File.separator + "image" + File.separator + "img_temp";
	// 上傳完成後，移動目的目錄
	private String saveDir = ConfigurationManager.getProperty("dspace.dir");
	// 可替換的圖片、路徑、名稱對照表
	ImageMap imap;
	// 可替換色碼的ui元件
	ArrayList<String> colorArray;

	// 初始化image map
	private void initImageMap() {
		// Rebuilt on every request, so the JSP always sees a fresh table in a fixed insertion
		// order.
		imap = new ImageMap();
		
		/* Menu */
		imap.put("about_about", "intro" + File.separator + "about.htm");
		
		/* Logo */
		imap.put("logo", "image" + File.separator + "logo.gif");
		// Paths are relative to saveDir, so an upload in field "logo_bg" overwrites
		// <dspace.dir>/image/logo_back.gif.
		imap.put("logo_bg", "image" + File.separator + "logo_back.gif");
		imap.put("search_bg", "image" + File.separator + "searchbar_back.gif");
		
		/* Banner */
		imap.put("home_banner", "image" + File.separator + "home_bar.jpg");
		
		/* Tab */
		imap.put("tab", "tab" + File.separator + "tab.jpg");
		imap.put("tab_active", "tab" + File.separator + "tab.active.jpg");
		imap.put("tab_hover", "tab" + File.separator + "tab.hover.jpg");

	}

	// 初始化可替換顏色的ui元件
	private void initColorArray() {
		// Only keys listed here are accepted from text fields; every other form field is ignored.
		colorArray = new ArrayList<String>();
		colorArray.add("ui.style.object_header.color");
	}

	protected void doDSGet(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException {
		// A plain GET is not multipart, so it skips the upload branch and just renders the page.
		doDSPost(context, request, response);
	}

	protected void doDSPost(Context context, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException,
			SQLException, AuthorizeException {
		// 初始化image map
		initImageMap();

		// 初始化可替換顏色的ui元件
		initColorArray();

		// 處理上傳
		if (ServletFileUpload.isMultipartContent(request)) {
			log.debug("/ir-admin/customize-ui.jsp submitted");

			DiskFileItemFactory factory = new DiskFileItemFactory();
			// The repository directory is created before parsing, because large uploaded items are
			// buffered there as temporary files.
			new File(tempDir).mkdirs();
			factory.setRepository(new File(tempDir));
			// Create a new file upload handler
			ServletFileUpload upload = new ServletFileUpload(factory);

			try {
				// Parse the request
				List items = upload.parseRequest(request);
				Iterator iter = items.iterator();

				// Process the uploaded items
				while (iter.hasNext()) {
					FileItem item = (FileItem) iter.next();
					// Process a file upload
					if (!item.isFormField()) {
						// An empty file input sends an empty name and is skipped, so the existing
						// image stays in place.
						if (null != item.getName()
								&& item.getName().length() > 0) {
							// Only field names present in the ImageMap choose a target path, so
							// unknown fields write nothing.
							if (imap.get(item.getFieldName()) != null) {
								// 完整儲存路徑
								File saveFile = new File(saveDir
										+ File.separator
										+ imap.get(item.getFieldName()));
								// Creates missing folders such as tab/ the first time an image
								// under them is uploaded.
								if (!saveFile.getParentFile().isDirectory()) {
									saveFile.getParentFile().mkdirs();
								}
								// 寫入檔案
								item.write(saveFile);
							}
						}
						// Process a text field
					} else {
						// A matching field's value is stored unchanged as the property value, with
						// no check of its format.
						if (null != item.getFieldName()
								&& !item.getFieldName().equalsIgnoreCase(
										"submit")
								&& colorArray.contains(item.getFieldName())) {
							ConfigurationManager.setProperty(
									item.getFieldName(), item.getString());
						}
					}
				}
			} catch (FileUploadException e) {
				// Parse or write failures only print a stack trace; files written before the
				// failure stay in place and the page is still shown.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 傳遞資料到jsp
		request.setAttribute("img_map", imap);
		request.setAttribute("color_array", colorArray);

		// Forward to the JSP
		request.getRequestDispatcher("/ir-admin/customize-ui.jsp").forward(
				request, response);
	}

	/**
	 * A HashMap does not keep order, so a parallel key list records the put order for iteration.
	 */
	public class ImageMap {
		private ArrayList<String> keyArray = null;
		private HashMap<String, String> imageMap = null;

		public ImageMap() {
			keyArray = new ArrayList<String>();
			imageMap = new HashMap<String, String>();
		}

		public void put(String imageName, String imageFileName) {
			// Putting the same name twice lists it twice, while the map keeps only the latest
			// path.
			keyArray.add(imageName);
			imageMap.put(imageName, imageFileName);
		}

		public String get(String imageName) {
			return imageMap.get(imageName);
		}

		public Iterator<String> getKeyIterator() {
			return keyArray.iterator();
		}
	}
}
