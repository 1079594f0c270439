package org.quamevex.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** String conversion helpers */
public class convert {
	
	/**Convert each carachter to the right SQL format. like ' -- ''
	 *
	 * @param input input string
	 */
	public static String ToSQL(String input) {
		return input.replaceAll("'", "''");
	}	
	
	/**Convert vector string to sql string like x , y , z
	 *
	 * @param vstr values to join
	 * @param type "string" to quote each value
	 */
	public static String toInStr(Vector vstr, String type) {
		// An empty vector gives an empty string. Only type "string" quotes values, so [a, b] gives
		// 'a' , 'b'.
		if (vstr.size()==0)
			return "";
		StringBuffer buf = new StringBuffer();
		buf.append("");
		String quote="";
		if (type.equals("string"))
			quote="'";
		for (int i=0; i<vstr.size();i++) {
			if (buf.length() > 0)
				buf.append(" , "+quote + vstr.get(i).toString() + quote);			
			else
				buf.append(quote + vstr.get(i).toString() + quote);
		}		
		return buf.toString();
	}	
	
	/**Convert numbers of date with the right SQL date format like 2009/02/8 -- 2009/02/08.
	 * add 0 to single-digit numbers
	 * @param input input string
	 */
	
	public static String toYMD(String input) {
		if ((input == null) || (input.length()==0))
			return input;
		// If both the "/" and "-" splits give three parts, the "-" split wins. Any other part
		// count returns the input unchanged.
		String[] r1 = input.split("/");
		String[] r2 = input.split("-");
		String y,m,d; 
		String[] parts = null;
		if (r1.length ==3)
			parts = r1;
		if (r2.length ==3)
			parts = r2;
		if (parts == null)
			return input;
		else { 
			if (parts.length == 3) {
				y=""; m=""; d="";
				// A four-character first part means year first. Otherwise the order is month, day,
				// year. A year that is not exactly four characters returns the input unchanged.
				if (parts[0].trim().length() == 4) {
					y = parts[0];	m = parts[1]; d = parts[2];
				} else {
					m = parts[0];	d = parts[1]; y = parts[2];
				}
				if (y.length() != 4) 
					return input;
				if (m.trim().length() == 1)
					m = "0" + m;
				if (d.trim().length() == 1)
					d ="0" + d;
				return y + "/" + m + "/" + d ;
		 	} else 
		 		return input;			
		}
	 }
	
	/**Convert each carachter to the right binary format
	 *
	 * @param input input string
	 */
	public static String StrToBytes(String input) throws UnsupportedEncodingException{
		return new String(input.getBytes(),"8859_1");
	}	
	
	/**Convert the input from binary format to the right carachter
	 *
	 * @param input input string
	 */		
	public static String ByteToStr(String input) throws UnsupportedEncodingException {
		return new String(input.getBytes("8859_1"));
	}
    
    /**convert dept splite with "," to " 'dept1','dept2', ... , 'deptN'".
     *
     * @param dept dept string
     */ 
     
    public static String getDeptIn(String dept) {
        return getInStr(dept,true,",");
    }
    
    
    /**convert a string split with token to "v1 , v2 , ... , vN", quoted if type is true.
     *
     * @param input input string
     * @param type whether to quote each value
     * @param token separator
     */ 
     
    public static String getInStr(String input, boolean type, String token) {
        if (input == null)
            return input;
        if (input.trim().length()==0)
            return input;
        // Input without the token is returned as is, so a single value is never quoted. split
        // treats token as a regular expression.
        if (input.indexOf(token) == -1)
            return input;  
        String[] parts = input.split(token);
        if (parts.length == 0)
            return input;
        String str_in = "";
        String quote = "";
        if (type)
            quote = "'";
        for (int i = 0; i< parts.length; i++){
            if (str_in.length()==0) 
                str_in = quote + parts[i].trim() + quote;
            else 
                str_in = str_in + " , " + quote + parts[i].trim() + quote;
        }
        return str_in;
    }    
    
    /**Cut string to maximum length.
     *
     *@param input string to cut
     *@param len maximum length
     */ 
     
    public static String cutStr(String input, int len) {
        if (input == null) 
            return input;
        if (input.trim().length()==0)
            return input;
        // The length test uses the trimmed text, but the cut and the unchanged return keep the
        // original spacing.
        if (input.trim().length()>len) 
            return input.substring(0, len);
        else 
            return input;
    } 
    
    public static String toHtml(String input) {
       if (input == null) 
            return input;
        String result = input.trim();
        // & is escaped first so the entities added by the later steps are not escaped again.
        result = result.replaceAll("&", "&amp;");
        result = result.replaceAll("<", "&lt;");
        result = result.replaceAll(">", "&gt;");
        result = result.replaceAll("\"", "&quot;");
        result = result.replaceAll("'", "&#39;");
        return result;
    } 
    
    /** read a file with the input path & name & return its lines as a array
     *
     *@param filep path and name of file
     */ 
    public static String[] readFile(String filep) {
        Vector vec = new Vector(); 
        BufferedReader br = null;
        try{ 
          String tmpLine = ""; 
          FileReader fr = new FileReader(filep); 
          br = new BufferedReader(fr); 
          tmpLine = br.readLine(); 
          if (tmpLine != null)
            vec.addElement(tmpLine); 
          while((tmpLine = br.readLine()) != null) 
            vec.addElement(tmpLine); 
        }catch(Exception e){ 
            System.out.println(e.toString()); 
        }finally{
            try{ if (br != null) br.close(); }catch(Exception e){ }
        } 
        
        String[] data = new String[vec.size()]; 
        for(int i = 0; i < vec.size(); i++) 
          data[i] = vec.get(i).toString(); 
        return data;
    }
    

    /** Convert a number String to a specific bits Hex String
     *
     *@param id primary key for easily sorted
     *@param digit number of bits after calling hex function
     */ 
    public static String getFormatHex(String id, int digit) {    
        // id is parsed as decimal, so "255" with digit 4 gives "00ff". A result longer than digit
        // keeps its leading characters.
        String hex = Integer.toHexString(Integer.parseInt(id));
        hex = bu0(hex, digit);
        if (hex.length() > digit) 
            hex = hex.substring(0, digit);
        return hex;
    }
    
    
    /** Convert a number String to a decimal String
     *
     *@param hex number string
     */ 
    public static String getDecimalFromHex(String hex) {
        return getDecimalFromHex(hex, 10);
    }
        
    
    public static String getDecimalFromHex(String hex, int base) {
        int value=0;
        int j=0;
        for (int i = hex.length()-1; i>=0; i--) {   
            // Digits are weighted from the right, and getNumericValue maps a-z to 10-35. So "1f"
            // in base 16 is 1*16+15 = 31. The one-argument form uses base 10.
            value += Character.getNumericValue(hex.charAt(i)) * Math.pow(base, j);
            j++;
        }
        return value+"";
    }
    
    
    
    /** Add "0" to the front of a string up to a length 
     *
     *@param input string to pad
     *@param digit wanted length
     */ 
    public static String bu0(String input, int digit) {
        return bu0(input, digit, "0");
    }
    
    public static String bu0(String input, int digit, String replacement) {
        String rtn = input;
        int j = input.length();
        // Pads with digit minus input-length copies of replacement, so "7" with 3 gives "007".
        // Input already at or beyond digit is unchanged.
        for (int i=0; i < digit-j; i++) 
            rtn = replacement+rtn;
        return rtn; 
    }
    
    /** search and return the match file with i18n suffix
     * 
     * @param filename: file name
     * @param locale: i18n suffex
     * @return the full filename
     */
    public static String getFilenameWithLocale(String filename, String locale) {
        if (locale.length()>0) {
            // Locales starting with en always get the suffix without a file check. Other locales
            // get it only if that file exists.
            if (locale.toLowerCase().startsWith("en")) {
                filename = filename + "." + locale;
 
            } else {
                File f = new File(filename + "." + locale);
                if (f.exists())
                    filename = filename + "." + locale;
                else if (locale.indexOf("-")>0){
                        // For "zh-TW" with no file.zh-TW, the first entry in listFiles order whose
                        // path starts with file.zh is used, with its directory.
                        String tmpLocale = locale.substring(0,locale.indexOf("-"));
                        String tmpFilename = filename + "." + tmpLocale;
                    // look for a file with the language-only suffix in the directory
                        File folder = f.getParentFile();
                        File[] filelist = folder.listFiles();
                        for (int i = 0; i<filelist.length;i++) {
                            if (filelist[i].getPath().startsWith(tmpFilename)) {
                                filename = filelist[i].getPath();
                                return filename;
                            }
                        }

                }
            }
        } 
        
        return filename;
    }
    
    /**Cut string to a maximum display length, counting non-ASCII characters as two.
     *
     *@param inputStr string need to change
     *@param StrLen maximum display length
     */
     
    public static String LenString(String inputStr,int StrLen)
    {
    	String returnString="";
    	int LenCtrl=0;
    	int inputStrLen;
    	if(inputStr==null){
    		inputStrLen=0;
    		inputStr="";
    	}else {
	        inputStrLen=inputStr.length();
    	}
    	int i=0;
        while(inputStrLen>i)
        {
            // Characters with code 128 or above count two units and are kept only while three
            // units remain. Others count one. A character that does not fit is skipped, but later
            // ones may still fit.
            if (	Integer.parseInt(Integer.toString((int)inputStr.charAt(i),16),16)>=128)//non-ASCII counts as two
            {
              	if((StrLen-LenCtrl-1)>=2)
	              { 
	                returnString=returnString+inputStr.substring(i,i+1);
	                LenCtrl=LenCtrl+2;
	              }
            }
            else
            {
            	if((StrLen-LenCtrl)>=1)
              { 
                returnString=returnString+inputStr.substring(i,i+1);
                LenCtrl=LenCtrl+1;
              }        
            }
            i++;
        }
        
        while(StrLen>LenCtrl)
        {
            returnString=returnString+"";
            LenCtrl=LenCtrl+1;
        }
        
      // Text shorter than StrLen characters is returned whole. Otherwise it is cut to StrLen
      // characters and "..." is appended.
      if(StrLen>returnString.length()){
        StrLen=returnString.length();
        return returnString.substring(0, StrLen) ;
      }
      else{
        return returnString.substring(0, StrLen)+"...";
      }
    } 
}
