package org.quamevex.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Basic Datetime functions for using in DSpace.
 */
public class Datetime {
	
	
	private static String strFormat="yyyy/MM/dd";
	private Date date1 = new Date();
	
	/**
	 * This has a void return type, so it is a plain method named like the class, not a
	 * constructor.
	 */
	public void Datetime() {
	}
	
	/** Funtion to get system time
	 *
	 **/	
	public static String getDateString() {
		Date date2 = new Date();
		return getDateString(date2, strFormat);
	}
	
	/** Funtion to get system time with the given format
	 *
	 **/
	public static String getDateString(String format) {
		Date date2 = new Date();
		return getDateString(date2, format);
	}
	
	/** Funtion to format the given date with the default format
	 *
	 **/	
	public static String getDateString(Date date1) {
		return getDateString(date1, strFormat);
	}

	/** Funtion for converting a time object to String with the input predefined format 
	 *
	 **/		
	public static String getDateString(Date date1, String strFormat) {
		SimpleDateFormat dFormat = new SimpleDateFormat(strFormat);
		String strDate = dFormat.format(date1);
				
  		return strDate;
	}
	
	/** Sets the default format shared by all instances.
	 *
	 **/	
	public void setDateFormat(String strFormat) {
		// strFormat is static, so this changes the default format for every caller of the static
		// getDateString overloads.
		this.strFormat=strFormat;
	}
	
	

}
