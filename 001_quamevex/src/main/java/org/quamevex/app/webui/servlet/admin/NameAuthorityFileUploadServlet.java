/*
 * Accepts multipart uploads of name lists and saves each .txt or .csv file in a per-minute folder
 * under the name-authority upload directory. Each file is then read as tab-separated UTF-8
 * records, and each record's columns go to Browse.insertNameAuthority as one list of name/language
 * pairs. Added and failed records are counted across all files, and the counts, file lists, error
 * text and the session folder list are set before forwarding to the result JSP. A non-multipart
 * request carrying GetUploadedPercentage instead gets the session's READED_PERCENT value written
 * back as plain text.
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
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.browse.Browse;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Utils;
import org.quamevex.core.convert;

public class NameAuthorityFileUploadServlet extends HttpServlet {
    /**
     * Both paths derive from the upload.dir property: "log" holds parts too large to keep in
     * memory, and "uploaded/nameAuthority" holds the saved files, one subfolder per upload minute.
     */
    private String tempDir = ConfigurationManager.getProperty("upload.dir") + File.separator + "log"; // 暫存目錄
    private String uploadDir = ConfigurationManager.getProperty("upload.dir") + File.separator + "uploaded" + File.separator + "nameAuthority";
    /**
     * Extensions are matched case-insensitively against this comma list, with commas wrapped
     * around both sides, so ".csv" matches but ".cs" does not.
     */
    private String allowFiletypes = ".txt,.csv"; //允許上傳清單
    private String rtnMsg = "";
    private String linebreak = "<br>";
    private String lineFeedChar = "\n";
    /**
     * Tab is the field delimiter; if this were empty, the reader would use its own default
     * delimiter instead.
     */
    private static String columnSplitter  = "\t";
    
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // This value is used only as the factory's in-memory size threshold, so larger parts spill
        // into tempDir; nothing here caps the upload size.
        int maxSize = ConfigurationManager.getIntProperty("upload.max");
        boolean doImport=true;
        Context context = null;
        String strLocale = "";

        if (request.getParameter("locale") != null) {
            strLocale = request.getParameter("locale");
        } else if (request.getSession().getAttribute("locale") != null) {
            strLocale = request.getSession().getAttribute("locale").toString();
        }else{
        	strLocale = ConfigurationManager.getProperty("locale.default");
        }
        
        int record_up = 0;
        int record_fail = 0;
        String errMsg = "";
        
        try {
            context = new Context();
            if (ServletFileUpload.isMultipartContent(request)) {
                String strFormat = "yyyyMMddHHmm";
                SimpleDateFormat dFormat = new SimpleDateFormat(strFormat);
                // One timestamp is taken per request, so all files of a request, and of any other
                // request in the same minute, land in the same folder.
                String strDate = dFormat.format(new java.util.Date());
                DiskFileItemFactory factory = new DiskFileItemFactory();
                factory.setSizeThreshold(maxSize);
                factory.setRepository(new File(this.tempDir));
                ServletFileUpload upload = new ServletFileUpload(factory);
                EpersonFileUploadServlet.trackProgress(upload, request);
                List items = upload.parseRequest(request);
                String folder = this.uploadDir;
                Iterator it = items.iterator();
                int count = 0;
                ArrayList filelist_up = new ArrayList();
                ArrayList filelist_fail = new ArrayList();
                while (it.hasNext()) {
                    String[] upload_result = {"", ""};
                    FileItem fileItem = (FileItem) it.next();
                    // Plain form fields are skipped, so only file parts are saved and imported.
                    if (fileItem.isFormField()) {
                        continue;
                    }
                    File savePath = new File(folder + File.separator + strDate);
                    if (!savePath.isDirectory()) {
                        savePath.mkdirs();
                    }
                    // getName drops any directory the client sent, so "C:\data\names.csv" becomes
                    // "names.csv".
                    String filename = FilenameUtils.getName(fileItem.getName());
                    File saveFile = new File(savePath.getPath() + File.separator + filename);
                    String ext = "";
                    // The dot must come after the first character: "names.CSV" gives ".csv", while
                    // "names" and ".csv" both give an empty extension and are rejected.
                    if(filename.indexOf(".")>0){
                        ext = filename.substring(filename.lastIndexOf(".")).toLowerCase();
                    }
                    
                    upload_result[0] = saveFile.getName();
                                        
                    // For example, ".txt" searches ",.txt,.csv," for ",.txt," and matches; an
                    // empty extension searches for ",," and fails.
                    if(("," + this.allowFiletypes + ",").toLowerCase().indexOf("," + ext+ ",")>=0){
                        fileItem.write(saveFile);
                        try {
                            //讀取CSV
                            CsvReader reader = null;
                            if(columnSplitter.length() > 0){
                                reader = new CsvReader(saveFile.getPath(), columnSplitter.charAt(0),Charset.forName("UTF-8"));
                            }else{
                                reader = new CsvReader(new FileInputStream(saveFile.getPath()),Charset.forName("UTF-8"));
                            }
                            int j = 0;
                            while (reader.readRecord()) {
                                String[] authors = reader.getValues();
                                // Each column gets its own 1x4 array, and only row 0 is filled:
                                // the name at index 0 and its language at index 1.
                                int author_size = 1;//固定重單筆
                                ArrayList authorList = new ArrayList();
                                for(int k = 0; k<authors.length; k++){
                                    //取authors
                                    String[][] tmpAuthor = new String[author_size][4];
                                    //取作者與語系
                                    String str = (authors[k]!=null)?Utils.removeBOM(authors[k].trim()):"";
                                    String lang="";
                                    // The text after the first "==" is the language, so
                                    // "Wang==zh_TW" gives name "Wang" and language "zh_TW"; a "=="
                                    // at position 0 is not treated as a separator.
                                    if(str.indexOf("==")>0){
                                        //有語系資料
                                        lang = (str.indexOf("==")>0)?(lang = str.substring(str.indexOf("==")+2)):"";
                                        str = str.substring(0, str.indexOf("=="));
                                    }
                                    // The language is guessed as zh_TW when convert.StrToBytes
                                    // yields more entries than the string has characters,
                                    // otherwise en_US; this also covers "Name==", whose language
                                    // part is empty.
                                    if(lang.length() == 0){
                                        //若語系資料為空值，則以中文或英文判斷
                                        lang = (str.length() < convert.StrToBytes(str).length())?"zh_TW":"en_US";
                                    }
                                    tmpAuthor[0][0] = str;
                                    tmpAuthor[0][1] = lang;
                                    
                                    authorList.add(tmpAuthor);            
                                }
                                // One call is made per record with all its columns, and the return
                                // value is added to record_up. A zero counts the record as failed
                                // and appends a line with its 1-based record number and its
                                // columns, e.g. "\n3\tLee\t..." for the third record.
                                int added = Browse.insertNameAuthority(context, author_size, authorList, "");
                                record_up += added;
                                if (added == 0) {
                                    record_fail++;
                                    errMsg = errMsg + lineFeedChar + (j + 1) + "\t" + String.join("\t", authors) + "\t" + "not added: empty or already there";
                                }
                                j++;
                            }
                        } catch (Exception e) {
                            errMsg = errMsg + lineFeedChar + e.toString();
                            record_fail++;
                        }

                        count++;
                        upload_result[0] = saveFile.getName();                        
                        upload_result[1] = "";
                        filelist_up.add(upload_result);                        
                    } else {
                        // A rejected file is never written, and its entry carries the message key
                        // for the JSP.
                        doImport=false;
                        upload_result[1] = "jsp.submit.batch.rtnmsg.error.filetype";
                        filelist_fail.add(upload_result);
                    }
                }
                // The context is completed once, after every file part; an exception before this
                // skips it and goes to the error page.
                context.complete();
                
                request.setAttribute("filelist_up", filelist_up);
                request.setAttribute("filelist_fail", filelist_fail);
                request.setAttribute("record_up", new Integer(record_up));
                request.setAttribute("record_fail", new Integer(record_fail));
                request.setAttribute("errMsg", errMsg);               
                // Refreshes UploadedFilesList in the session from the top-level entries of the
                // upload directory.
                updateUploadedFilesList(request.getSession());

                JSPManager.showJSP(request, response, "/ir-admin/nameAuthority-uploaded.jsp");
            }else if(request.getParameter("GetUploadedPercentage")!=null){
                PrintWriter out = response.getWriter();
                // READED_PERCENT must hold a Double in the session, and the number is written with
                // no markup.
                out.write(String.valueOf(((Double)request.getSession().getAttribute("READED_PERCENT")).doubleValue()));
                out.flush();
                out.close();
            }
	} catch (Exception e) {
            System.err.println("Exception occured!!");
            e.printStackTrace();
            JSPManager.showJSP(request, response, "/error/internal.jsp");
	} 
    }
    
    /**
     * Collects the names directly under uploadDir, which are the per-minute folders, not the files
     * inside them.
     */
    private void updateUploadedFilesList (HttpSession session) {
        String folder = this.uploadDir;
        File dir = new File(folder);
        File files[] = dir.listFiles();
        List list = new ArrayList();
        for (int i=0, n=files.length; i<n; i++) list.add(files[i].getName());
        session.setAttribute("UploadedFilesList", list);
    }
    
    /**
     * GET and POST share one handler, so uploads and progress polling behave the same on either
     * method.
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }

    @Override
    public void doPost(HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException {
        processRequest(req, resp);
    }
    
}
