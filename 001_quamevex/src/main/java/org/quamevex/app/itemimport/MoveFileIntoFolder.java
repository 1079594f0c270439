/*
 * Command-line walker that sorts files into per-name folders. main reads the root list, the
 * optional log path and the optional except list. execute resolves these into the static rootList
 * and exceptList, runs moveFile over each root directory, then prepends one summary line to the
 * log and prints the messages. All state is static and never cleared, so lists and messages
 * accumulate if execute runs twice in one JVM.
 */
package org.quamevex.app.itemimport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Command line tool that moves each file under the root paths into a folder
 * named after the file and lists it in that folder's contents file.
 * Parameters:
 *  root file path(s), comma separated
 *  log file path (optional)
 *  except path(s), comma separated (optional)
 */
public class MoveFileIntoFolder {
    private static String syntax = "MoveFileIntoFolder [root file path] [log file path]";
    /**
     * Except entries are matched with File.equals, which compares path strings, so they must be
     * written as the walk builds them: with root "data", "data/old" matches but "./data/old" does
     * not.
     */
    private static Vector exceptList = new Vector();
    private static Vector rootList = new Vector();
    private static String errorMsg = "";
    private static String logFile = "";
    private static String logMsg = "";  

    public static void main(String[] args) {
        String exceptPath = "";
        // With no arguments only the syntax message is stored, and execute does not run.
        if (args.length < 1)
            errorMsg = "Syntax Error: " + syntax;
        else {
            if (args.length >= 2)
                logFile = args[1];
            if (args.length >= 3)
                exceptPath = args[2];
            if (errorMsg.length() == 0) {
                execute(args[0], exceptPath);
            }
        }
    }

    protected static void execute(String rootPath, String exceptPath) {

        try {
            if (rootPath.length() > 0) {
                // Blank entries are skipped and every other entry is used as written, spaces
                // included; a path that does not exist adds an error, but the other roots still
                // run.
                String[] tmpList2 = rootPath.split(",");
                for (int i = 0; i < tmpList2.length; i++)
                    if (tmpList2[i].trim().length() > 0) {
                        File ftmp = new File(tmpList2[i]);
                        if (ftmp.exists())

                            rootList.add(ftmp);
                        else
                            errorMsg += " error: rootPath invalid!";
                    }
            }

            // Files and folders in exceptList stay where they are.
            if (exceptPath.length() > 0) {
                // Except paths that do not exist are dropped without any message.
                String[] tmpList = exceptPath.split(",");
                for (int i = 0; i < tmpList.length; i++) {
                    if (tmpList[i].trim().length() > 0) {
                        File ftmp = new File(tmpList[i]);
                        if (ftmp.exists()) {
                            exceptList.add(ftmp);
                        }
                    }
                }
            }

            // A root that is a plain file only adds an error; each directory root appends its own
            // count, so roots moving 3 and 0 files log " moved file-counts: 3 moved file-counts:
            // 0".
            for (int k = 0; k < rootList.size(); k++) {
                File rootFolder = (File) rootList.get(k);
                if (!rootFolder.isDirectory())
                    errorMsg += " error: rootPath invalid!";
                else {
                    int i = moveFile(rootFolder, 0,0);
                    logMsg += (" moved file-counts: " + i + "");
                }
            }

        } catch (Exception e) {
            // Any exception replaces the collected errors and skips the remaining roots, but the
            // log is still written below.
            errorMsg = (e.toString());
            System.out.println(errorMsg);
        }
        // The new entry is written before the old log text, so newest entries come first; errors
        // follow the moves.
        if (logFile.length() > 0){
        try {
            File logfile = new File(logFile);             
             if (! logfile.exists())
                logfile.createNewFile();
             // The old log is read completely before FileWriter truncates the file; opening the
             // writer first would lose the old entries.
             StringBuffer sb = new StringBuffer();
             BufferedReader br = new BufferedReader(new InputStreamReader(
                                      new FileInputStream(logFile)));
              String line = "";			
              while ((line = br.readLine()) != null) {			
                   sb.append(line+"\n");		
              }		
           br.close();		
          
          BufferedWriter bw = new BufferedWriter(new FileWriter(logFile));
          // A run that reached any directory root always has a count in logMsg, so a line is
          // written; with no messages the old text is rewritten unchanged.
          if (logMsg.length() > 0 || errorMsg.length() > 0)
            bw.write(new java.util.Date().toString()+"  "+logMsg+errorMsg+"\n");
          bw.write(sb.toString());
          bw.close();
        } catch ( IOException e) {
            }
                 
        }
        System.out.println(logMsg);
        System.out.println(errorMsg);
           
        
    }

    /*************************************************************
    * 移动文件：将不在同名文件夹中的文件移入以其文件名(不含扩展名)命名的子文件夹，
    * 并把文件名加入该文件夹的contents文件。
    * metadata.txt、contents以及csv文件不移动。
    * moveFile(File f, int k, int layer);
    * 原路径f; 移动文件计数k；递归层次layer；
    * @return 移动文件计数
    ************************************************************/
    private static int moveFile(File f, int k, int layer) {
        // Recurses into all subfolders not in exceptList; listFiles returns null for an unreadable
        // directory, which would throw here.
        if (exceptList.contains(f))
            return k;
        if (f.isDirectory()) {
            File[] filelist = f.listFiles();
            for (int i = 0; i < filelist.length; i++)
                k = moveFile(filelist[i], k, layer + 1);
        } else if (f.exists() && ! f.getName().equalsIgnoreCase("metadata.txt") ) {
                        File newFile = null;
                        //解析文件名，找到扩展名
                        String filename = f.getName().substring(0, f.getName().indexOf(".")>0?f.getName().indexOf("."):f.getName().length());
                        String fileext= f.getName().indexOf(".")>0?f.getName().substring(f.getName().indexOf(".")+1):"";
                        String parentName=   f.getParentFile().getName();
                        String newFolderName = filename.indexOf(".")>0?filename.substring(0, filename.indexOf(".")):filename;
                        // A file already in a folder named after its base name stays:
                        // "a/report/report.pdf" is left alone, while "a/report.pdf" goes to
                        // "a/report/report.pdf".
                        if (newFolderName.equals(parentName) || f.getName().equals("contents") || fileext.toLowerCase().equals("csv")  )
                        {
                            newFile = f;
                            File  newFolder = f.getParentFile();
                        }else{
                            newFile = new File (f.getParent()+"/"+newFolderName+"/"+f.getName());
                            File  newFolder= newFile.getParentFile();
                            // The folder is created first because renameTo does not create
                            // parents; a folder made here was not in the parent's listing, so it
                            // is not walked during this pass.
                            newFolder.mkdirs();
                            f.renameTo(newFile);
                             logMsg += (" moving file...."+f.getPath()+ " to "+newFile.getPath()+"\n");
                            System.out.println("moving file...."+f.getPath()+ " to "+newFile.getPath());
                            k+=1;
                            //add contents file
                            try {
                                // The contents file is read in full and rewritten with the name
                                // appended only when the text does not already contain it, so
                                // moving the same name twice lists it once.
                                File contentsFile = new File(newFolder.getPath()+"/contents");                    
                                 if (! contentsFile.exists())
                                         contentsFile.createNewFile(); 
                                 StringBuffer sb1 = new StringBuffer();
                                 BufferedReader br1 = new BufferedReader(new InputStreamReader(
                                                                       new FileInputStream(contentsFile)));
                                 String line1 = "";			
                                 while ((line1 = br1.readLine()) != null) {			
                                          // Each line read is re-terminated with \n, so a name
                                          // appended without one still ends up on its own line
                                          // once the next name is added.
                                          sb1.append(line1+"\n");		
                                 }		
                                  br1.close();		
                                  if (sb1.toString().indexOf(f.getName())<0) {
                                     BufferedWriter bw1 = new BufferedWriter(new FileWriter(contentsFile));
                                     bw1.write((sb1+f.getName())); 
                                     bw1.close();
                                     logMsg += (" add ...."+f.getPath()+" to contents \n"); 
                                     System.out.println(" add ...."+f.getPath()+" to contents \n");             
                                  }
                            }catch(IOException e1){
                                    // A contents failure is recorded, but the file stays moved and
                                    // counted.
                                    errorMsg+=e1.toString();
                                    System.out.println(errorMsg);
                            }
                        }
        }

        
        return k;        
    }

    /*************************************************************
     * 读取文本文件中的key/value对，赋值给字符串变量。
     * @return empty string for "(Parameter) not found!"
     *         string value for success;
     ************************************************************/
     private static String getPara(String f, String item) {
        // Reads the whole file and returns the text between the first "=" and the first ";" after
        // item: "port=8080;" with item "port" gives "8080"; any exception, such as an unreadable
        // file or no ";" after the item, returns "".
        String para="";
        String fileError = "";
        try {
             FileReader fr = new FileReader(f);
             StringBuffer  sb = new StringBuffer("");
             int ch = 0;
             try{
                while((ch = fr.read())!=-1){
                    sb.append((char)ch);
                }
                para = sb.substring(sb.indexOf("=", sb.indexOf(item))+1, sb.indexOf(";", sb.indexOf(item)));           
             }catch(Exception e){fileError=e.toString();}
         }catch(Exception e){fileError=e.toString();}
      return para; 
    }

}
