package org.quamevex.core;

import java.util.Locale;
import java.util.ResourceBundle;

/** i18nization
 */
public class I18N {
    /**
     * default instance
     */
    private static final I18N DEFAULT = new I18N(Locale.getDefault());
    
	/** Retrieve the translated message 
	 *
	 * @param msg name of field
	 * @return message string
	 */
    public static String message(String msg, Class clazz) {
        // The static message methods use DEFAULT, which is built from the JVM default locale
        // rather than from the locale.default setting.
        return DEFAULT.getMessage(msg, clazz);
    }
    
	/** Retrieve the translated message 
	 *
	 * @param msg name of field
	 * @return message string
	 */
    public static String message(String msg, Object obj) {
        return DEFAULT.getMessage(msg, obj);
    }
    
	/** Retrieve the translated message 
	 *
	 * @param msg name of field
	 * @return message string
	 */
    public static String message(String msg, String classname) {
        return DEFAULT.messages.getString(classname + "." + msg);
    }
    
	private ResourceBundle messages = null;
    
    /** Constructor
     */
    public I18N() {
		String strLocale = ConfigurationManager.getProperty("locale.default");
		Locale currentLocale = getLocale(strLocale);
		if (currentLocale == null)
        		currentLocale = Locale.getDefault();
        	// The bundle base name is Messages. getBundle throws MissingResourceException if no
        	// matching bundle exists.
        	messages = ResourceBundle.getBundle("Messages", currentLocale);
    }
    
    /** Convert string language setting to Locale type - locale
     *
     */
    public static Locale getLocale(String strLocale) {
    	// Splits at the first hyphen after position 0, so "zh-TW" gives language zh and country
    	// TW. With no hyphen the country is empty.
    	String strLanguage = (strLocale.indexOf("-")>0)?strLocale.substring(0,strLocale.indexOf("-")):strLocale;
    	String strCountry = (strLocale.indexOf("-")>0)?strLocale.substring(strLocale.indexOf("-")+1):"";
	return new Locale(strLanguage, strCountry, "utf-8");  
	
    }
    
    /** Constructor
     */
    public I18N(String strLocale) {
    	
    	Locale locale = getLocale(strLocale);
        
    	messages = ResourceBundle.getBundle("Messages",locale);
    }
    
    /** Constructor
     */
    public I18N(Locale locale) {
        // Load in the actual messages
        messages = ResourceBundle.getBundle("Messages",locale);
    }
    
    /** Retrieve messages
	 *
	 * @param msg name of field
	 * @return message string
     */
    public String getMessage(String msg) {
    	String rtn = "";
	
        // Any lookup failure, including a missing key, yields an empty string.
        try {
            rtn =  messages.getString(msg);
        } catch (Exception e) {
            rtn =  "";
        }
        return rtn;
    }
    
    /** Retrieve messages
	 *
	 * @param msg name of field
	 * @return message string
     */
    public String getMessage(String msg, Class clazz) {
        String className = clazz.getName();

        // The key is the fully qualified class name, a dot, then msg. Unlike getMessage(String), a
        // missing key throws MissingResourceException here.
        return messages.getString(new StringBuffer(50)
                                  .append(className)
                                  .append(".")
                                  .append(msg)
                                  .toString());
    }
    
    /** Retrieve messages
	 *
	 * @param msg name of field
	 * @return message string
     */
    public String getMessage(String msg, Object obj) {
        return getMessage(msg, obj.getClass());
    }
}
