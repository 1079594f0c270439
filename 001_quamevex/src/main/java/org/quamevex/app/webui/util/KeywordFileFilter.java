/*
 * Accepts a file when its name contains the keyword as a substring, compared in lower case because
 * caseSensitive stays false; an empty keyword accepts every file.
 */
package org.quamevex.app.webui.util;

import java.io.File;
import java.io.FileFilter;

/**
* File filter class to filter on files that contain a given keyword anywhere in the name. 
* The default is case-insensitive.
*/
public class KeywordFileFilter implements FileFilter
{
        private String kw = "";
        private boolean caseSensitive = false;
        
        public void setKeyword(String s)
        {
                kw = s;
        }
       
        /**
         * For example, keyword Log accepts server.LOG.txt and rejects readme. setKeyword must not
         * receive null, since length() is called on the keyword.
         */
        public boolean accept(File f)
        {
                boolean rtn = true;
                
                if(kw.length() > 0)
                {
                        rtn = false;
                        
                        String compare1 = f.getName();
                        String compare2 = kw;
                        if(!caseSensitive)
                        {
                                compare1 = compare1.toLowerCase();
                                compare2 = compare2.toLowerCase();
                        }
                        
                        if(compare1.indexOf(compare2) >= 0)
                        {
                                rtn = true;
                        }
                }
                return rtn;
        }
}
