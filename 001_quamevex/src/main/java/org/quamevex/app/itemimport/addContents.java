/*
 * Walks each root directory recursively and creates an empty contents file in every folder that
 * lacks one, leaving existing files untouched. main takes the root list and an optional log path.
 * execute parses the roots into the static rootList and calls addContents on each directory root.
 */
package org.quamevex.app.itemimport;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Command line tool that creates an empty contents file in every folder
 * under the root paths that has none.
 * Parameters:
 *  root file path(s), comma separated
 *  log file path (optional)
 */
public class addContents {
    private static String syntax = "addContents [root file path] [log file path]";
    private static Vector exceptList = new Vector();
    private static Vector rootList = new Vector();
    private static String errorMsg = "";
    private static String logFile = "";
    private static String logMsg = "";  

    public static void main(String[] args) {
        if (args.length < 1)
            errorMsg = "Syntax Error: " + syntax;
        else {
            if (args.length >= 2)
                logFile = args[1];
            if (errorMsg.length() == 0)
                execute(args[0]);
        }
    }

    protected static void execute(String rootPath) {

        try {
            String exceptPath = ""; 
            if (rootPath.length() > 0) {
                // Blank entries are skipped; an entry that does not exist adds an error, and the
                // rest still run.
                String[] tmpList2 = rootPath.split(",");
                for (int i = 0; i < tmpList2.length; i++)
                    if (tmpList2[i].trim().length() > 0) {
                        File ftmp = new File(tmpList2[i]);
                        if (ftmp.exists())
                            rootList.add(ftmp);
                        else{
                            errorMsg +=" eroor: rootPath invalid";
                }
        }
                    }

        for (int k = 0; k < rootList.size(); k++) {
               File rootFolder = (File) rootList.get(k);
               // A root that is a plain file only adds an error; each directory root is walked in
               // turn.
               if (!rootFolder.isDirectory())
                 errorMsg +=" eroor: rootPath invalid";
               else {
                    int i = addContents(rootFolder, 0,0);
                    logMsg += (" moved file-counts: " + i + "");
                   };
        } 
        

        } catch (Exception e) {
            // Any exception replaces the collected errors and skips the remaining roots.
            errorMsg = (e.toString());
            System.out.println(errorMsg);
        }
    }

    /** 
    * contents 文档填充：在没有contents文件的folder中添加一个空的contents
    * addContents(File f, int k, int layer);
    * 原路径f; 计数k；递归层次layer；
     */
    private static int addContents(File f, int k, int layer) {
        if (f.isDirectory())
        {
        try{
                // The contents file is created before the folder is listed, so it appears in the
                // listing and is visited as a plain file, which does nothing.
                File contentsFile = new File(f.getPath()+"/contents");
                if (! contentsFile.exists()){
                     contentsFile.createNewFile();
                     System.out.println("creating...."+contentsFile.getPath());                     
                     } 
            }catch(IOException e1){
                    // A creation failure is recorded, and the walk still descends into the folder.
                    errorMsg+=e1.toString();
                    System.out.println(errorMsg);
            }

        
                File[] filelist = f.listFiles();
                for (int i = 0; i < filelist.length; i++)
                    k = addContents(filelist[i], k, layer + 1);
        }
            // Plain files and missing paths return k as passed.
            return k;        
}

    /*************************************************************
     * 读取文本文件中的key/value对，赋值给字符串变量。
     * @return empty string for "(Parameter) not found!"
     *         string value for success;
     ************************************************************/
     private static String getPara(String f, String item) {
        // Reads the whole file and returns the text between the first "=" and the next ";" after
        // item: "mode=fast;" with item "mode" gives "fast"; any exception returns "".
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
