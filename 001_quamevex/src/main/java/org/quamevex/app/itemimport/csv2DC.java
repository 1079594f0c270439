/*
 * Turns a tab-separated UTF-8 sheet of item records into one import folder per record, then runs
 * an external ItemImport command over the root folder. For each non-blank row it writes a metadata
 * xml named by a generated id, a dublin_core.xml, a contents list, a map_collections file and
 * optional handle and replace files. It also moves each listed data file from the sheet's folder
 * into the item folder. main copies positional arguments into static fields that execute then
 * reads, and all run state lives in static fields, so the lists and messages of one run stay in
 * the JVM. checkFields reads only the header row and reports headers that match no metadata field.
 */
package org.quamevex.app.itemimport;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.quamevex.content.MetadataField;
import org.quamevex.content.MetadataSchema;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Datetime;
import org.quamevex.core.Utils;

public class csv2DC {
  /** log4j category */
  private static Logger log = Logger.getLogger(csv2DC.class);

  /**
   * Usage text printed when fewer than four arguments are given; main reads the fifth argument as
   * the locale.
   */
  private static String syntax = "csv2DC [root file path] [data source file path] [collection id] [epersion email] [log file path]";

  private static String dataSourceFile = "";

  private static String rootPath = "";

  /**
   * Filled by execute with each comma-separated root entry that exists on disk.
   */
  private static Vector rootList = new Vector();

  private static String errorMsg = "";

  /**
   * Relative to the working directory; each run puts its entry ahead of the earlier entries.
   */
  private static String logFile = "exec.log";

  private static String logMsg = "";

  /**
   * Only the first character is handed to CsvReader as the delimiter; if this is empty the reader
   * uses its default delimiter.
   */
  private static String columnSplitter = "\t";

  /**
   * Splits multi-valued file and hyperlink cells; String.split treats it as a regex, and ";" has
   * no special meaning there.
   */
  private static String multiDataSplitter = ";";

  private static String strCollection = "";
  
  private static String email = ""; 
  private static String strLocale="en-US";
  /**
   * Left empty, this does not equal "0", so the import command still gets -w; only "0" leaves the
   * flag out. checkDuplicate works the same way.
   */
  private static String useWorkflow="";
  private static String checkDuplicate="";
  /**
   * If set, the map file name is derived from this name instead of from the run timestamp.
   */
  private static String commandfile="";
  private static File dataSource = null;
  private static String  dept = "";
  /**
   * dept is static, so every instance reads and writes one shared value.
   */
  public String getDept() {
		return dept;
	}
	public void setDept(String dept) {
		this.dept = dept;
	}

  
  /**
   * main
   * @param args String[]
   */
  public static void main(String args[]) {
    // With fewer than four arguments nothing runs, so each of the index checks below up to the
    // fourth always holds.
    if (args.length < 4) {
      errorMsg = "Syntax Error: " + syntax;
      System.out.println(errorMsg);
      return;
    }

    // from input.
    if (args.length >= 1) {
      rootPath = args[0];
    }

    if (args.length >= 2) {
      dataSourceFile = args[1];
    }

    if (args.length >= 3) {
      strCollection = args[2];
    }
    
    if(args.length>=4){    	
    	email=args[3];
    }
    
    // Optional arguments five to eight replace their defaults only when non-empty, so passing ""
    // keeps the default.
    if(args.length>=5 && args[4].length()>0){
    	strLocale=args[4];
    }  
    if(args.length>=6 && args[5].length() >0){
    	useWorkflow=args[5];
    }
    if(args.length>=7 && args[6].length() >0){
    	checkDuplicate=args[6];
    }
    if(args.length>=8 && args[7].length() >0){
    	commandfile=args[7];
    }
    
    if (errorMsg.length() == 0) {
      execute();
    }
  }

  protected static void execute() {
    try {
    	System.out.println("execute csv2DC!");
      if (rootPath.length() > 0) {

        // A root entry that does not exist only adds to errorMsg; the run still goes on.
        String[] tmpList = rootPath.split(",");
        for (int i = 0; i < tmpList.length; i++) {
          if (tmpList[i].trim().length() > 0) {
            File ftmp = new File(tmpList[i]);
            if (ftmp.exists()) {
              rootList.add(ftmp);
            }
            else {
              errorMsg += " error: rootPath error!";
            }
          }
        }


      }
      dataSource = new File(dataSourceFile).getAbsoluteFile();
      String subPathName = new File(dataSource.getPath()).getParentFile().getName();
      // Minute-resolution stamp reused in every item id and in the default map file name, so all
      // rows of one run share it.
      String strDate = Datetime.getDateString("yyyyMMddHHmm");
      // Records every url column value seen in this run, so a later row with the same url is
      // skipped.
      Hashtable totallist = new java.util.Hashtable();
      // The source is rejected only when it is missing and also lacks a .csv suffix; a missing
      // path ending in .csv goes on and fails in the reader below.
      if (!dataSource.exists() && !dataSource.getName().toLowerCase().endsWith(".csv")) {
        System.out.println(" error: dataSource invalid!");
        errorMsg += " error: dataSource invalid!";
      }
      else {
        java.util.ArrayList resultlist = new java.util.ArrayList();

        String[] headerline = null;
        try {
          CsvReader reader = null;
          ;
          if (columnSplitter.length() > 0) {
            reader = new CsvReader(dataSourceFile, columnSplitter.charAt(0),
                Charset.forName("UTF-8"));
          }
          else {
            reader = new CsvReader(new FileInputStream(dataSourceFile),Charset.forName("UTF-8"));
          }
          reader.readHeaders();
          headerline = reader.getHeaders();
          if (headerline == null) {
            headerline = reader.getHeaders();
          }

          while (reader.readRecord()) // 逐筆讀取Array
          {
            String[] values = reader.getValues(); // Array包含一筆csv資料
            // Rows whose cells are all empty are dropped here, so they use up no folder number
            // below.
            if (values != null && values.length > 0) {
              boolean hasValue = false;
              for (int k = 0; k < values.length; k++) {
                if (values[k].length() > 0) {
                  hasValue = true;
                  break;
                }
              }
              if (hasValue) {
                resultlist.add(values);
              }
            }
          }

        }
        catch (Exception e1) {
          System.out.println("readSourceFile Error1:" + e1.toString());
          errorMsg += "readSourceFile Error1:" + e1.toString();
        }

        for (int i = 0; i < resultlist.size(); i++) {
          // Folder names are the 1-based row position left-padded to six digits, e.g. the third
          // kept row goes to "000003"; the folder is created even if the row later turns out to
          // have no data.
          File filefolder = new File(rootPath + File.separator + bu0( (i + 1) + "", 6));
          if (!filefolder.isDirectory()) {
            filefolder.mkdirs();
          }
          String[] atts = (String[]) resultlist.get(i);

          boolean hasData = false;
          if (atts.length > 0) {
            StringBuffer sb_metadata = new StringBuffer("<data>\n");
            StringBuffer sb_dc = new StringBuffer("<dublin_core>\n");

            // The id suffix uses the zero-based index padded to three digits, so the row in folder
            // "000001" gets an id ending in strDate followed by "000".
            String id = ConfigurationManager.getProperty("handle.prefix") + "/" + strDate +
                bu0(i + "", 3);

            String header = "";
            String qualifier = "none"; // 儲存目前的qualifier

            String strLanguage = ""; // 下面的讀取語言

            String strHyperlink = ""; //儲存外部連結對應的子欄位

            String nodeValue = "";
            String fileExt = ""; // 檔案格式

            String filename = ""; // 原來的csv裡的檔案名稱
            String filename1 = ""; // 事先加進去的檔名，例如index_filename，和本來檔名不同
            String oldhandle = "";
            String newhandle = "";
            String fpolicy = "";
            String fpolicy_start_date = "";
            String fpolicy_end_date = "";
            String fpolicy_publisher_id = "";
            String fpolicy_accesslimit_id = "";
            String map_collection_id = "";
            Hashtable data = new Hashtable(); // 指定contents的資料

            // Columns are walked by header count: a short row reads "" for missing cells, and
            // cells beyond the last header are ignored.
            for (int k = 0; k < headerline.length; k++) {
              nodeValue = (atts.length > k ? atts[k] : "");
              nodeValue = nodeValue.trim();
              header = (headerline.length > k ? headerline[k] : "");

              // Removes a leading U+FEFF byte-order mark, which a UTF-8 file can carry into its
              // first header.
              if (!Pattern.compile("^\\w").matcher(header).matches() &&
                  header.length() > 0 && header.charAt(0) == '\ufeff') {
                header = header.substring(1);
              }
              if (header.length() > 0) {

                data.put(header, nodeValue);

                // Headers follow element[:qualifier][=language]; the language is split off first,
                // so "title:alternative=zh" gives language zh, qualifier alternative and element
                // title.
                if (header.indexOf("=") > 0) {
                  strLanguage = " language=\"" +
                      header.substring(header.indexOf("=") + 1) + "\"";
                  header = header.substring(0, header.indexOf("="));
                }
                else {
                  strLanguage = "";
                }
                if (header.indexOf(":") > 0) {
                  qualifier = header.substring(header.indexOf(":") + 1);
                  header = header.substring(0, header.indexOf(":"));
                }
                else {
                  qualifier = "none"; // reset
                }

                // Only the last non-empty *_filename column is kept; the extension comes from the
                // last dot, so "a.b.pdf" gives "pdf".
                if (header.toLowerCase().endsWith("_filename") &&
                    nodeValue.length() > 0) {
                  filename = nodeValue;
                  filename1 = nodeValue;
                  fileExt = nodeValue.indexOf(".") > 0 ? nodeValue.substring(nodeValue.lastIndexOf(".") + 1) : "";
                }
                if (header.toLowerCase().endsWith("_hyperlink")) {
                  strHyperlink = nodeValue; //外部連結
                }
                // These are suffix tests on the lowercased element, so any header ending in the
                // same text also fills the policy values.
                if (header.toLowerCase().endsWith("fpolicy")) {
                  fpolicy = nodeValue;
                }
                if (header.toLowerCase().endsWith("fpolicy_start_date")) {
                  fpolicy_start_date = nodeValue;
                }
                if (header.toLowerCase().endsWith("fpolicy_end_date")) {
                  fpolicy_end_date = nodeValue;
                }
                if (header.toLowerCase().endsWith("fpolicy_publisher_id")) {
                  fpolicy_publisher_id = nodeValue;
                }
                if (header.toLowerCase().endsWith("fpolicy_accesslimit_id")) {
                  fpolicy_accesslimit_id = nodeValue;
                }
                if (header.toLowerCase().endsWith("map_collection_id")) {
                  map_collection_id = nodeValue;
                }
                if (header.toLowerCase().equals("sys_replace")) {
                	System.out.println("sys_replace:"+nodeValue);
                  oldhandle = nodeValue;
                }
                if (header.toLowerCase().equals("sys_handle")) {
                	
                  newhandle = nodeValue;
                }

                // A repeated url clears hasData and stops this row's columns, so no files are
                // written for it; an empty url counts as a value too, so a second row with an
                // empty url is skipped as well.
                if(header.toLowerCase().equals("url")){
                    if(totallist.containsKey(nodeValue)){
                      hasData=false;
                      break;	
                    }
                    totallist.put(nodeValue,"1");                    	
                  }
                	

                // sys_ columns never become metadata; only non-empty values set hasData and are
                // written, with the dublin_core copy passed through addEntitiesXML and
                // CheckUnicodeString.
                if (!header.startsWith("sys_") && header.length() > 0) {                 
                  if(nodeValue.trim().length() >0){hasData=true;}
                  
                  if (nodeValue.trim().length() > 0) {
                    sb_metadata.append("<" + header + ">" + nodeValue + "</" +
                        header + ">\n");
                    sb_dc.append("<dcvalue element=\"" + header +
                        "\" qualifier=\"" + qualifier + "\"" + strLanguage +
                        ">" +
                        Utils.CheckUnicodeString(Utils.addEntitiesXML(nodeValue)) +
                        "</dcvalue>\n");
                  }

                }
              }
            }
            if (hasData) {
              sb_metadata.append("<id>" + id + "</id>\n");
              // The format entry is built from the *_filename extension, e.g. "report.pdf" gives
              // application/pdf.
              if (fileExt.length() > 0) {
                sb_dc.append("<dcvalue element=\"format\" qualifier=\"none\">application/" +
                    fileExt + "</dcvalue>\n");
              }

            }
            sb_metadata.append("</data>\n");
            sb_dc.append("</dublin_core>\n");
            System.out.println("processing....:" + id);
            // One log line per row: the file name, whether it produced data, and its id.
            logMsg += filename + " " + hasData + " " + id + "\n";

            if (hasData) {



              // Creating the parent of a child path makes sure the root folder itself exists; the
              // "abc" file is never created.
              File tmpFile = new File(rootPath + File.separator + "abc");
              if (!tmpFile.getParentFile().exists()) {
                tmpFile.getParentFile().mkdirs();
              }

              if (filefolder.isDirectory()) {
                // The id contains "/" after the handle prefix, so this path nests a subfolder
                // named by the prefix, which is why the parent may need creating.
                File xml_metadata = new File(filefolder.getPath() + File.separator +
                    id + ".xml");
                if (!xml_metadata.exists()) {
                  if (!xml_metadata.getParentFile().exists()) {
                    xml_metadata.getParentFile().mkdirs();
                  }
                  xml_metadata.createNewFile();
                }

                // FileWriter uses the platform default charset, while the contents,
                // map_collections and dublin_core.xml files are written as UTF-8.
                BufferedWriter bwMetadata = new BufferedWriter(new FileWriter(xml_metadata));
                bwMetadata.write(sb_metadata.toString());
                bwMetadata.close();

                File xml_dc = new File(filefolder.getPath() + File.separator +
                                       "dublin_core.xml");
                if (!xml_dc.exists()) {
                  if (!xml_dc.getParentFile().exists()) {
                    xml_dc.getParentFile().mkdirs();
                  }
                  xml_dc.createNewFile();
                }

                File f_contents = new File(filefolder.getPath() +
                                           File.separator + "contents");
                if (!f_contents.exists()) {
                  f_contents.createNewFile();
                }
                OutputStream outContents = new FileOutputStream(f_contents);
                BufferedWriter bwContents = new BufferedWriter(new OutputStreamWriter(
                    outContents, "utf-8"));

                // Files and hyperlinks pair up by position, and the loop runs to the longer list,
                // so the k-th link goes on the k-th contents line.
                String[] arrayFiles = filename1.split(multiDataSplitter);
                String[] arrayHyperlink = strHyperlink.split(multiDataSplitter);
                String splitter = "\t";
                int kk = 0;
                for (int k = 0; k < arrayFiles.length||k<arrayHyperlink.length; k++) {
                  String strOutput = "";
                  //裝檔案類型
                  //裝外部連結
                  if (k < arrayFiles.length && arrayFiles[k] != null&& arrayFiles[k].length() > 0) {
                    String f_name = arrayFiles[k];
                    // The name is cut at the first dot, so "a.tar.gz" gives name "a" and extension
                    // "tar.gz"; the format entry was already written above.
                    if (arrayFiles[k].indexOf(".") > 0) {
                      f_name = arrayFiles[k].substring(0,
                          arrayFiles[k].indexOf("."));
                    fileExt = arrayFiles[k].substring(arrayFiles[k].indexOf(".") + 1,
                        arrayFiles[k].length());
                    }

                    if (filename.equals(nodeValue)) {
                      filename = f_name;
                    }

                    File ff_new = new File(filefolder.getPath() +
                                           File.separator + arrayFiles[k]);
                    // The original is looked up next to the source sheet, so listed files must sit
                    // in the same folder as the sheet.
                    File ff_original = new File(dataSource.getParentFile().getPath()
                                                + File.separator +
                                                arrayFiles[k]);

                    // Canonical paths must stay inside the item folder and the sheet folder, so a
                    // name like "../x.pdf" is neither moved nor listed; a file that exists in
                    // neither place is also left out.
                    if (isWithin(filefolder, ff_new)
                        && isWithin(dataSource.getParentFile(), ff_original)
                        && (ff_original.exists() || ff_new.exists())) {
                      // If only the item copy exists it is kept; if both exist the item copy is
                      // replaced by the original.
                      if (!ff_new.exists()) {
                        if (!ff_new.getParentFile().isDirectory()) {
                          ff_new.getParentFile().mkdirs();
                        }
                        ff_original.renameTo(ff_new);
                      }
                      else if (ff_original.exists()) {
                        ff_new.delete();
                        ff_original.renameTo(ff_new);
                      }
                      strOutput += arrayFiles[k];
                    }
                  }

                  // Adds ",true," and the link, so file a.pdf with link L gives "a.pdf,true,L",
                  // and a link alone gives a line that starts with ",true,".
                  if (arrayHyperlink.length >k&& arrayHyperlink[k] != null&&arrayHyperlink[k].trim().length()>0) {
                        strOutput += ",true,"+arrayHyperlink[k];
                     }

                  // Policy values are added tab-separated to each non-empty line, with the same
                  // values for every line of this item.
                  if (strOutput.length() > 0) {
                    if (fpolicy.length() > 0) {
                      strOutput += splitter + "policy:" + fpolicy;
                    }
                    if (fpolicy_start_date.length() > 0) {
                      strOutput += splitter + "policy_start_date:" +
                          fpolicy_start_date;
                    }
                    if (fpolicy_end_date.length() > 0) {
                      strOutput += splitter + "policy_end_date:" +
                          fpolicy_end_date;
                    }
                    if (fpolicy_publisher_id.length() > 0) {
                      strOutput += splitter + "policy_publisher_id:" +
                          fpolicy_publisher_id;
                    }
                    if (fpolicy_accesslimit_id.length() > 0) {
                      strOutput += splitter + "policy_accesslimit_id:" +
                          fpolicy_accesslimit_id;
                    }
                  }
                  if (strOutput.length() > 0) {
                    // kk counts the lines already written, so newlines go only between lines and
                    // none trails the last.
                    if (kk > 0) {
                      bwContents.write("\n");
                    }
                    bwContents.write(strOutput);
                    kk++;
                  }

                }
                bwContents.close();

                // map_collections is always written, and stays empty when no map_collection_id was
                // given.
                File f_maps = new File(filefolder.getPath() + File.separator +
                                           "map_collections");
                if (!f_maps.exists()) {
                  f_maps.createNewFile();
                }
                OutputStream outMaps = new FileOutputStream(f_maps);
                BufferedWriter bwMaps = new BufferedWriter(new OutputStreamWriter(
                    outMaps, "utf-8"));
                if (map_collection_id.length() > 0) {
                  bwMaps.write(map_collection_id);
                }
                bwMaps.close();

                // The handle and replace files are written only when sys_handle or sys_replace has
                // a value.
                if (newhandle.length() > 0) {
                  File f_handle = new File(filefolder.getPath() +
                                           File.separator + "handle");
                  if (!f_handle.exists()) {
                    f_handle.createNewFile();
                  }
                  BufferedWriter bw_handle = new BufferedWriter(new FileWriter(f_handle));
                  bw_handle.write(newhandle);
                  bw_handle.close();
                }

                if (oldhandle.length() > 0) {
                  File f_replace = new File(filefolder.getPath() +
                                            File.separator + "replace");
                  if (!f_replace.exists()) {
                    f_replace.createNewFile();
                  }
                  BufferedWriter bw_replace = new BufferedWriter(new FileWriter(f_replace));
                  bw_replace.write(oldhandle);
                  bw_replace.close();
                }

                OutputStream outDc = new FileOutputStream(xml_dc);
                BufferedWriter bwDc = new BufferedWriter(new OutputStreamWriter(outDc,
                    "utf-8"));
                bwDc.write(sb_dc.toString());
                bwDc.close();

              }
            }
            data.clear();

          }
        }

        
        
        
        
        // execute import command xxx.itemimport.txt
        File f1 = new File(rootPath);
        // replaceAll reads ".itemimport." as a regex whose dots match any character; for
        // "X.itemimport.txt" the result is "X.map.txt".
        String mapfileName = (commandfile.length() > 0 ? commandfile : strDate + ".itemimport.txt")
            .replaceAll(".itemimport.", ".map.");
        // The map file goes under upload.dir/log in a subfolder named by the first six characters
        // of its name, which for the timestamp name is the year and month.
        File mapfile = new File(ConfigurationManager.getProperty("upload.dir")+File.separator+"log"+File.separator
        		+ (mapfileName.length()>6?mapfileName.substring(0,6):mapfileName)+File.separator + mapfileName);
        if (!mapfile.getParentFile().isDirectory()) {
        	mapfile.getParentFile().mkdirs();
        }
        // The parent of upload.dir/log is upload.dir itself, so this creates upload.dir if
        // missing.
        File logfile = new File(ConfigurationManager.getProperty("upload.dir")+File.separator+"log"+File.separator);
        if (!logfile.getParentFile().isDirectory()) {
        	logfile.getParentFile().mkdirs();
        }
        
        // Arguments go in unquoted, so a value holding spaces breaks into several tokens when the
        // command is split below.
        String command =ConfigurationManager.getProperty("dspace.dir")+"/bin/dsrun org.quamevex.app.itemimport.ItemImport" +
            " --add" +
            " --eperson="+email +
            "  --collection="+strCollection +
            " --source="+rootPath +
            " --mapfile="+mapfile.getPath()+
            " --locale="+strLocale+
            (useWorkflow.equals("0")?"":" -w ")+
            (checkDuplicate.equals("0")?"":" --checkDuplicate ");

        System.out.println(" import command:" +command);
        
        command= org.quamevex.app.job.Job.getCommandPrefix()+command;
        if(command.length()>0){
            String rtnMsg = "";
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            System.out.println("command:" + command);
            
            try {
              rtnMsg += "\n execute command...." + command;
              // The command is split on whitespace into arguments; stderr is merged into stdout so
              // one reader takes all the output, and reading to end of stream waits until the
              // process closes its output.
              Process proc = new ProcessBuilder(command.trim().split("\\s+"))
                  .redirectErrorStream(true).start();
              is = proc.getInputStream();
              isr = new InputStreamReader(is);
              br = new BufferedReader(isr);

              String line2 = "";
              while ( (line2 = br.readLine()) != null)
              {
                rtnMsg += "\n" + line2;
                System.out.println(line2);
              }
              is.close();
              isr.close();
              br.close();
            }
            catch (Exception e) {
        		System.out.println("csv2DC error:"+ e.toString());
         }
            
        }

      }
      totallist.clear();
      
      // The old log is read in full and written back after the new entry, so the newest entry
      // comes first; no entry is added when both messages are empty.
      if (logFile.length() > 0) {
        try {
          File logfile = new File(logFile);
          if (!logfile.exists()) {
            logfile.createNewFile();
          }
          StringBuffer sb = new StringBuffer();

          BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
          String line = "";
          while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
          }
          br.close();
          BufferedWriter bw = new BufferedWriter(new FileWriter(logFile));
          if (logMsg.length() > 0 || errorMsg.length() > 0) {
            bw.write(new java.util.Date().toString() + "  " + logMsg + errorMsg + "\n");
          }
          bw.write(sb.toString());
          bw.close();
        }
        catch (IOException e) {
          System.out.println("logging error: " + e.toString());
        }

      }
      System.out.println(logMsg);
      System.out.println(errorMsg);
    }
    catch (Exception e) {
      errorMsg = e.toString();
      System.out.println("csv2DC error:" +errorMsg);
    }
  }


  
  /**
   * Reads the whole file and returns the text between the first "=" and the first ";" that follow
   * item, e.g. "a=1;key=v;" with item "key" gives "v". If item is absent, the search begins at the
   * start of the file, and any read or index error returns "".
   */
  private static String getPara(String f, String item) {
    String para = "";
    String fileError = "";
    try {
      FileReader fr = new FileReader(f);
      StringBuffer sb = new StringBuffer("");
      int ch = 0;
      try {
        while ( (ch = fr.read()) != -1) {
          sb.append( (char) ch);
        }
        para = sb.substring(sb.indexOf("=", sb.indexOf(item)) + 1,
                            sb.indexOf(";", sb.indexOf(item)));
      }
      catch (Exception e) {
        fileError = e.toString();
      }
    }
    catch (Exception e) {
      fileError = e.toString();
    }

    return para;
  }

  /**
   * Splits a digit string into three parts at positions 4, 6 and 8, e.g. "12345678" with "-" gives
   * "1234-56-78"; a part that is too short is replaced by the whole string, so "12" gives
   * "12-12-12".
   */
  private static String formatDate(String strDate, String separator) {
    String rtn = "";
    rtn += (strDate.length() >= 4 ? strDate.substring(0, 4) : strDate.substring(0, strDate.length()));
    rtn += separator;
    rtn += (strDate.length() >= 6 ? strDate.substring(4, 6) : strDate.substring(0, strDate.length()));
    rtn += separator;
    rtn += (strDate.length() >= 8 ? strDate.substring(6, 8) : strDate.substring(0, strDate.length()));

    return rtn;
  }

  /**
   * Canonical paths resolve ".." and links before the prefix test, and adding a trailing separator
   * stops "/a/b" from matching "/a/bc/x"; the base path itself does not count as inside.
   */
  private static boolean isWithin(File base, File f) throws IOException {
    String basePath = base.getCanonicalPath();
    String path = f.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.startsWith(prefix);
  }

  /**
   * Left-pads with zeros up to digit characters, e.g. ("7", 3) gives "007"; a value already that
   * long or longer comes back as it is.
   */
  public static String bu0(String value, int digit) {
    String rtn = value;

    int j = value.length();
    for (int i = 0; i < (digit - j); i++) {
      rtn = "0" + rtn;
    }

    return rtn;
  }

  
  /**
   * Returns the headers that match no field in metadata schema 1, each followed by a comma, e.g.
   * "foo,bar,"; the result is "" when all match or the sheet can't be read.
   */
  public static String checkFields(Context context,String metadatafile) {
	    String errorFields = "";
	   
	    try {
	      CsvReader reader = null;
	      String[] headerline = null;
	      if (columnSplitter.length() > 0) {
	        reader = new CsvReader(metadatafile, columnSplitter.charAt(0),
	            Charset.forName("UTF-8"));
	      }
	      else {
	        reader = new CsvReader(new FileInputStream(metadatafile),Charset.forName("UTF-8"));
	      }
	      reader.readHeaders();
	      headerline = reader.getHeaders();
	      if (headerline == null) {
	        headerline = reader.getHeaders();
	      }
	      for (int k = 0; k < headerline.length; k++) {
	    	    String header = (headerline.length > k ? headerline[k] : "");
	    	    String field = "";
	    	    String qualifier = "";

	    	    if (!Pattern.compile("^\\w").matcher(header).matches() &&
	    	        header.length() > 0 && header.charAt(0) == '\ufeff') {
	    	      header = header.substring(1);
	    	    }
	    	    // Unlike execute, headers here are trimmed and lowercased before lookup.
	    	    header=header.trim().toLowerCase();
	    	    String element="";
	    	    if (header.length() > 0) {

	    	      try {    	  
	    	    	  if (header.indexOf("=") > 0) {      	  
	    	    		  header = header.substring(0,header.indexOf("="));
	    	    	   }
	    	    	 

	    	    	  //跳過sys_開頭的
	    	    	  if(!header.startsWith("sys_")){
	    	    	  // Without ":" the qualifier is null, so the lookup is for the bare element.
	    	    	  MetadataSchema schema = MetadataSchema.find(context,1);
	    	          if (header.indexOf(":") > 0) {
	    	              qualifier = header.substring(header.indexOf(":")+1);
	    	              element = header.substring(0, header.indexOf(":"));
	    	            }
	    	            else {
	    	            	element = header;
	    	            	qualifier = null;
	    	            }
	    	          MetadataField metadatafield= MetadataField.findByElement(context, schema.getSchemaID(), element, qualifier);
	    	          if(metadatafield==null){
	    	        	  // A header with a colon that found no field is retried with the text up
	    	        	  // to its first colon dropped, so "dc:title:alternative" is retried as
	    	        	  // element title and qualifier alternative.
	    	        	  if(header.indexOf(":") > 0){
	    	        		  schema = MetadataSchema.find(context,1);
		      	    	      if(schema!=null){
		      	    	    	header = header.substring(header.indexOf(":")+1);
		      	    	    	if (header.indexOf(":") > 0) {
		      	    	            qualifier = header.substring(header.indexOf(":")+1);
		      	    	            element = header.substring(0, header.indexOf(":"));
		      	    	          }
		      	    	          else {
		      	    	          	element = header;
		      	    	          	qualifier = null;
		      	    	          }
		      	    	      metadatafield= MetadataField.findByElement(context, schema.getSchemaID(), element, qualifier);
		      	    	      }
	    	        	  }
	    	        	// error in the field
		    	            if(metadatafield==null){
		      	              // The shorter, retried form is what gets reported when the retry
		      	              // also fails.
		      	              errorFields += header +",";
		      	            }
	    	          }
	    	          }
	    	      }
	    	      catch (Exception e) {
	    	      }
	    	    }
	  
	      }
	    }
	    catch (Exception e1) {
	      System.out.println("readSourceFile Error1:" + e1.toString());
	    }
	 
	    return errorFields;
	  }

}
