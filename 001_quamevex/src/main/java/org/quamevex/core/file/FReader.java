/*
 * Fetches text from URLs and reads local files into string buffers. getUrlContent reads a URL line
 * by line, strips double quotes, and can cut the result down using the two static markers.
 * writeUrlContentIntoFile either fetches that text or takes the caller's content, then writes it
 * to a file in the given encoding. readFileContent uses the instance character set and stores any
 * failure in errorMsg, which getErrorMsg returns until the next read.
 */
package org.quamevex.core.file;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class FReader {
	/*******************************
	 * marker where the extracted content starts; empty means from the beginning
	 *******************************/
	private static String str_content_start="";
	
	/*******************************
	 * marker where the extracted content ends; empty means up to the end
	 *******************************/
	private static String str_content_end="";
	
	/*******************************
	 * filled by readFileContent when reading fails
	 *******************************/
	String errorMsg="";
	
	/*
	 * character set
	 */
	String  characterSet = "utf-8";
	
	
	
	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public static String getUrlContent(String strUrl,String encode){
	    Logger log = Logger.getLogger(FReader.class);
	    String content="";
	    StringBuffer sb = new StringBuffer();
	    try {
	        URL url = new URL(strUrl);
			//open url connection and check its header
			URLConnection urlconnection = url.openConnection();
											
			// Header field 0 is the status line, such as "HTTP/1.1 404 Not Found"; a 404 skips
			// reading, so the result stays empty.
			if(urlconnection.getHeaderField(0).indexOf(" 404 ")<0){
				InputStreamReader isr=
						new InputStreamReader(urlconnection.getInputStream(),encode);
				BufferedReader bufferedreader = new BufferedReader(isr);
				String line="";
				int i=0;
				while((line = bufferedreader.readLine())!=null){
				    // Each line loses all double quotes and gains "\n", so a body a"b with no
				    // trailing newline becomes ab plus one newline.
				    sb.append(line.replaceAll("\"", "") + "\n");
				}
				bufferedreader.close();
				isr.close();
			}
			content = sb.toString();
			if(str_content_start.length()>0 || str_content_end.length()>0){
				// A marker that is not found falls back to 0 or to the full length. For example,
				// "xxSTARTabcEND" with markers "START" and "END" gives pos1 2 and pos2 10, so the
				// result is "STARTabc": the start marker is kept and the end marker is dropped.
				int pos1=content.indexOf(str_content_start)>=0?content.indexOf(str_content_start):0;
				int pos2=content.indexOf(str_content_end)>=0?content.indexOf(str_content_end):content.length();
				content=content.substring(pos1, pos2);
			}
		} catch (Exception e) {
			// failures are ignored; the content read so far is returned
		}
	    return content;
	}
	
	public static void writeUrlContentIntoFile(String strUrl,String encode,String filepath,String content){
	    FReader.writeUrlContentIntoFile(strUrl,encode,filepath,false,content);
	}
	
	public static void writeUrlContentIntoFile(String strUrl,String encode,String filepath){
	    FReader.writeUrlContentIntoFile(strUrl,encode,filepath,true,"");
	}
	
	@SuppressWarnings("resource")
    public static void writeUrlContentIntoFile(String strUrl,String encode,String filepath,boolean getContent,String content){
	    Logger log = Logger.getLogger(FReader.class);
	    // When getContent is true, the content argument is discarded and replaced by the fetched
	    // text.
	    if(getContent){
	        content = FReader.getUrlContent(strUrl,encode);
	    }
	    File f = new File(filepath);
	    // a failed fetch gives no content, and leaves the content already in the file
	    if(getContent && content.length()==0 && f.length()>0){
	        return;
	    }
        try {
            if(!f.exists()){
                if(f.getParentFile()!=null && !f.getParentFile().isDirectory()){
                    f.getParentFile().mkdirs();
                }
                f.createNewFile();
            }
            
            // Opening the stream this way truncates an existing file, so the new content replaces
            // the old instead of being appended.
            FileOutputStream fop = new FileOutputStream(f.getPath());
            OutputStreamWriter osw = new OutputStreamWriter(fop,encode);
            BufferedWriter bw = new BufferedWriter(osw);
            bw.write(content);
            bw.flush();
            bw.close();
            osw.close();
            fop.close();  
        } catch (Exception e) {
            log.warn("content.writeUrlContentToFile:"+e.toString());
        }
	}

		

	/*******************************
	 * read file contents 
	 * 
	 *******************************/
	public StringBuffer readFileContent(String filename){
		return readFileContent(filename,"\n");
	}
	
	public StringBuffer readFileContent(String filename,String separator){
		StringBuffer sb = new StringBuffer();
		// The message is reset on every call, so it only describes this read; after a failure, the
		// returned buffer still holds the lines read before the error.
		errorMsg="";
		
		File file = new File(filename);
		BufferedReader br = null;
		if(file.exists() && file.isFile()){
			try{
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file),characterSet));
				String line="";
				while((line=br.readLine())!=null){
					// The separator follows every line, including the last, so lines "a" and "b"
					// with "," give "a,b,".
					sb.append(line+separator);
				}
				br.close();
			}catch(Exception e){
				errorMsg +="read file error:"+e.toString();
			}
			
		}else{
			errorMsg +="file " + filename +" doesn't exist!";
		}
		return sb;
	}
	

}
