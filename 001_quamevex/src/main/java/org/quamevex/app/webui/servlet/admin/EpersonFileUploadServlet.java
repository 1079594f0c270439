/*
 * Imports user accounts from uploaded tab-separated text files and reports upload progress. A
 * plain request carrying GetUploadedPercentage gets back the percentage that the listener from
 * trackProgress keeps in the session. A multipart request is parsed. Each item with an allowed
 * extension is saved under a per-minute folder, and then read row by row: the first row gives the
 * headers, and each later row becomes a header-to-value map. A row with a new, non-empty email
 * creates an EPerson, which EPersonAdminServlet.updateEperson fills in, and may trigger an email.
 * Counts and a per-row log go to the result page. One Context covers the whole request and is
 * completed after all items.
 */
package org.quamevex.app.webui.servlet.admin;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.core.Utils;
import org.quamevex.eperson.AccountManager;
import org.quamevex.eperson.EPerson;

public class EpersonFileUploadServlet extends HttpServlet {
	/** log4j category */
	private static Logger log = Logger.getLogger(EPersonAdminServlet.class);
	
    /**
     * Parsed items larger than the factory's size threshold are buffered here before they are
     * written out.
     */
    private String tempDir = ConfigurationManager.getProperty("upload.dir") + File.separator + "log";
    /**
     * Root of the saved uploads; each request's files go in a subfolder named by the minute of the
     * upload.
     */
    private String uploadDir = ConfigurationManager.getProperty("upload.dir") + File.separator + "uploaded" + File.separator + "eperson";
    
	/**
	 * Comma-separated, lowercase list of accepted extensions, each with its leading dot, matched
	 * whole against the file's extension.
	 */
	private String allowFiletypes = ".txt,.csv";
    
    /** Messages to JSP */
    private String rtnMsg = "";
	/**
	 * Reset at the start of each request and built up with one line per data row: the row number,
	 * a tab, the email, a tab, and the outcome text.
	 */
	private String errMsg = "";

    /** Constants */
    private String linebreak = "<br>";
    private String lineFeedChar = "\n";
    
    /**
     * Only its first character is used as the delimiter; if it were empty, CsvReader would use its
     * own default delimiter.
     */
    private static String columnSplitter = "\t";
    
    /**
     * Keep the share of the request read so far in the session
     * (READED_PERCENT), asked for with ?GetUploadedPercentage.
     */
    static void trackProgress(ServletFileUpload upload, final HttpServletRequest request) {
        // The listener runs as the request body is read, so a second request in the same session
        // can poll the value while the upload is still in progress.
        upload.setProgressListener(new ProgressListener() {
            public void update(long bytesRead, long contentLength, int itemCount) {
                // Stored as a double percentage; for example, 512 of 2048 bytes gives 25.0.
                request.getSession().setAttribute("READED_PERCENT", Double.valueOf(100.0 * bytesRead / contentLength));
            }
        });
    }

    public void processRequest(HttpServletRequest request,HttpServletResponse response) 
    throws ServletException, IOException {
        
        // Used below only as the factory's in-memory threshold, in bytes.
        int maxSize = ConfigurationManager.getIntProperty("upload.max");
		
		boolean doImport = true;
    	Context context = null;

		String strLocale = request.getParameter("locale") != null ? request.getParameter("locale") : request.getSession().getAttribute("locale") != null ? request.getSession().getAttribute("locale").toString() : ConfigurationManager.getProperty("locale.default");
	
		
		int record_up = 0;
		int record_fail = 0;
		errMsg = "";

		try {
        	context = new Context();
			if (!ServletFileUpload.isMultipartContent(request) ) {
				// For the value to exist, an upload in this session must already have stored
				// READED_PERCENT; it is written as bare text, such as 25.0.
				if (request.getParameter("GetUploadedPercentage") != null ) {
					PrintWriter out = response.getWriter();
					out.write(String.valueOf(((Double) request.getSession().getAttribute("READED_PERCENT")).doubleValue()));
					out.flush();
					out.close();
					
				}
				
			} else {
				//Process for uploading a file
				String strFormat = "yyyyMMddHHmm";

				SimpleDateFormat dFormat = new SimpleDateFormat(strFormat);
				// Minute resolution means that uploads made within the same minute land in one
				// folder.
				String strDate = dFormat.format(new Date());
				
				// Create a new file upload handler
				DiskFileItemFactory factory = new DiskFileItemFactory();
				
				// メモリ上に保存されるデータの閾値（好きな数値を設定すればよい）
				factory.setSizeThreshold(maxSize);     // バイト単位 
				
				// データがその閾値を越えた時に、どこにデータを格納するか（Fileオブジェクトで作成）
				factory.setRepository(new File(tempDir));

				ServletFileUpload upload = new ServletFileUpload(factory);
				trackProgress(upload, request);

				// Parse the request
				List items = upload.parseRequest(request); // FileItem を要素とする List が返ってくる。

				String folder = uploadDir;

				Iterator it = items.iterator();

				int count = 0;
				
				ArrayList filelist_up = new ArrayList();
				ArrayList filelist_fail = new ArrayList();
				
				// Lets the EPerson creates and updates below go through this context without
				// per-call authorization checks.
				context.setIgnoreAuthorization(true);
				
				while (it.hasNext()) {
					// Holds the file name and a message key; the key stays empty for accepted
					// files.
					String[] upload_result = {"",""};
					
					FileItem fileItem = (FileItem) it.next();
					
					// 保存先ディレクトリフォルダの作成
					File savePath = new File(folder + File.separator + strDate);
					
					if (!savePath.isDirectory()) {
						savePath.mkdirs();
					}          
	
					// ブラウザからくるフルパスファイルパスを除去するために FilenameUtils.getName() を使う
					String filename = FilenameUtils.getName(fileItem.getName());

					// ファイルオブジェクトの作成
					File saveFile = new File(savePath.getPath() + File.separator + filename);
					String ext = "";
					// An index above 0 skips names that start with a dot: ".csv" yields no
					// extension and is rejected, while "list.CSV" yields ".csv".
					if (filename.indexOf(".") > 0){ 
						ext = filename.substring((filename.lastIndexOf("."))).toLowerCase();
					}
					
					upload_result[0] = saveFile.getName();

					// Both sides are wrapped in commas so only whole entries match: ",.txt,.csv,"
					// contains ",.csv," but an empty extension searches for ",," and fails.
					if (("," + allowFiletypes + ",").toLowerCase().indexOf("," + ext + ",") >= 0) {
						
						fileItem.write(saveFile);
						// 保存処理
						try {
							CsvReader reader = null;
							if (columnSplitter.length() > 0) {
								reader = new CsvReader(saveFile.getPath(), columnSplitter.charAt(0), Charset.forName("UTF-8"));
							} else {
								reader = new CsvReader(new FileInputStream(saveFile.getPath()), Charset.forName("UTF-8"));
							}
							
							String[] headers = null;
							int j = 0;
							// j counts every record, the header row included, so row 1 in errMsg
							// is the first data row.
							while (reader.readRecord()) {
								Hashtable data = new Hashtable();
								String[] values = reader.getValues();
								
								if (j == 0) {
									headers = values;
								} else {
									for (int k = 0; k < values.length; k++) {
										// Values past the last header, and values under blank
										// headers, are dropped; for example, headers [email, name]
										// with values [a@x, Ann, extra] keep only two entries.
										if (headers.length > k && headers[k].length() > 0) {
											// Any header ending in "email", such as "user_email",
											// is renamed to the key "email" that the lookup below
											// expects.
											if (headers[k].endsWith("email")) {
												headers[k] = "email";
											}
											
											// Strip a BOM the first item may carry
											data.put(Utils.removeBOM(headers[k]), Utils.removeBOM(values[k]));
										}
									}
								}
								
								// The header row leaves data empty, so it is skipped here without
								// counting as a success or a failure.
								if (data.size() > 0) {
									if(data.get("email") != null && data.get("email").toString().trim().length() > 0){
										String email = data.get("email").toString();
										try{
											EPerson e = EPerson.findByEmail(context, email);
											
											// An address that is already registered counts as a
											// failure; existing accounts are never updated by the
											// import.
											if (e == null) {
												e = EPerson.create(context);
												e.setEmail(email);
												e.update();
												
												//canlogin
												data.put("can_log_in", new Boolean(true));

												// Receives the whole row map, including the
												// can_log_in flag added above; a false result counts
												// the row as failed.
												if (new EPersonAdminServlet().updateEperson(context, e, data)) {
													record_up++;
									                errMsg = errMsg + "\n" + j + "\t" + email + "\t" + " ok ";
													
													// sendEmail is "Y" or "N"(ignore case)
													String sendEmail = data.get("sendEmail") != null ? ((String) data.get("sendEmail")).toLowerCase() : "";
													
													if (!("n".equals(sendEmail)) && email != null) {
														String password = data.get("password") != null ? data.get("password").toString().trim() : "";
														
														// With no password column, the person gets a
														// registration mail from sendRegistrationInfo; with
														// a password, sendRegisterEstablishedEmail sends it.
														// A mail error adds text to errMsg, but the row
														// stays counted as a success.
														if (password.length() == 0) {
										                	log.info(LogManager.getHeader(context, "sendtoken_register", "email=" + email));
									                        try {
									                        	// Send a new registration email
									                            AccountManager.sendRegistrationInfo(context, email);
									                        }
									                        catch (Exception e1) {
									                            errMsg += "\t" + " send password setting email to eperson error";
									                        }
														} else {
									                        try {
									                        	// Send a new registration email
									                            AccountManager.sendRegisterEstablishedEmail(email, password);
									                        }
									                        catch (Exception e1) {
									                            errMsg = errMsg + "\t" + email + "\t" + " send registration info to eperson error";
									                        }
														}
													}
												} else {
									                errMsg = errMsg + "\n" + j + "\t" + email + "\t" + " failed";
									                record_fail++;
												}
											} else {
												// already has the same email account
												errMsg = errMsg + "\n" + j + "\t" + email + "\t" + " already had the same email account";
												record_fail++;
											}
										}catch(Exception e){
											// Any exception while handling a row marks only that
											// row as failed, then reading goes on with the next
											// record.
											errMsg = errMsg + "\n" + j + "\t" + email + "\t" + e.toString();
											record_fail++;
										}
									} else {
										errMsg = errMsg + "\n" + j + "\t" + "\t" + " email required";
										record_fail++;
									}
								}
								
								j++;
							}
							
						} catch (Exception e) {
							// A file that cannot be read adds to rtnMsg, and the file is still
							// listed with the uploaded files below.
							rtnMsg = rtnMsg + linebreak + e.toString();
						}
						
						count++;
						upload_result[0] = saveFile.getName();
						upload_result[1] = "";
						filelist_up.add(upload_result);
						
					} else {
						// A rejected file is not written to disk; the page gets its name and the
						// message key.
						doImport = false;
						upload_result[1] = "jsp.submit.batch.rtnmsg.error.filetype";
						filelist_fail.add(upload_result);
					}
				}
				// One commit covers every file in the request; if an exception comes first, the
				// finally block aborts the context and drops the accounts created so far.
				context.complete();
				
                //request attributes
				request.setAttribute("filelist_up",filelist_up);
				request.setAttribute("filelist_fail",filelist_fail);
                request.setAttribute("record_up", new Integer(record_up));
                request.setAttribute("record_fail", new Integer(record_fail));
                request.setAttribute("errMsg", errMsg);
			
				// update the list of uploaded files
				updateUploadedFilesList(request.getSession());
				
				// The page reads filelist_up, filelist_fail, record_up, record_fail and errMsg
				// from the request.
				JSPManager.showJSP(request, response, "/ir-admin/eperson-uploaded.jsp");
			}
        } catch (Exception e) {
            System.err.println("Exception occured!!");
            e.printStackTrace();
			// Any failure in parsing, saving or committing ends on the internal error page.
			JSPManager.showJSP(request, response, "/error/internal.jsp");

        } finally {
            // a context not completed above (no upload, or a failure) is released
            if (context != null && context.isValid()) {
                context.abort();
            }
        }
    }
    
    /**
     * Lists the names of the entries directly under uploadDir, which are the per-minute folders,
     * and keeps the list in the session as UploadedFilesList.
     */
    private void updateUploadedFilesList(HttpSession session) {
    	String folder = uploadDir;
    	File dir = new File(folder);
        File[] files = dir.listFiles();
        List list = new ArrayList();
        for (int i = 0, n = files.length; i < n; ++i) {
            list.add(files[i].getName());
        }
        session.setAttribute("UploadedFilesList", list);
    }


    /**
     * GET and POST share processRequest, so progress polling can use a simple GET.
     */
    public void doGet(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
    	processRequest(req, resp);
    }
    
    public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
    	processRequest(req, resp);
    }
}
