/*
 * Counts distinct visitors and keeps plain-file logs under a counter folder in the configured home
 * directory. It holds a running total, a per-year history with one line per day, per-day login and
 * logout records, per-address online markers, and a spider folder of excluded addresses. doCount
 * is the entry point: it seeds the static total from file when that total is not positive. For an
 * address not already in the connection table and not a spider, it bumps the total, writes the
 * files through setCounterToFile and records the session. All paths and the day string are fixed
 * when an instance is built.
 */
package org.quamevex.app.webui.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.quamevex.core.ConfigurationManager;

public class VisitorCounter{

	/**
	 * Shared by every instance; reloaded from the total file whenever it is zero or below.
	 */
	private static int counter = 0;
	/**
	 * Per-instance copy of the total taken at the end of doCount and returned by getCounter.
	 */
	private int visitorCounter;
	private String counterFilepath = ConfigurationManager.getProperty("dspace.dir") + File.separator + "counter";
	/**
	 * Today in the default locale's date format; it names the day folders and prefixes history
	 * lines, so the file names depend on the locale.
	 */
	private String strDate = (DateFormat.getDateInstance()).format(new Date());
	/**
	 * Holds the all-time total as a single number on its first line.
	 */
	private String file_totalCnt = counterFilepath + File.separator + "VisitorCounter.txt";
	private String folder_login = counterFilepath + File.separator + "login";
	/**
	 * Holds one file per excluded address or address prefix; only the file names matter.
	 */
	private String folder_spider = counterFilepath + File.separator + "spider";
	private String folder_logout = counterFilepath + File.separator + "logout";
	/**
	 * Holds one empty file per address currently marked online.
	 */
	private String folder_online = counterFilepath + File.separator + "online";

	/**
	 * Set by doCount and doLogout; isSpider reads it.
	 */
	private String remoteAddr = "";
	private void setRemoteAddr(String str){ remoteAddr = str; }
	public void VisitorCounter(){
		
	}
	
	public void setVisitorCounter(int c){
		visitorCounter = c;
	}
	
	public void setCounterToFile(int c,  String remoteAddr){
		File f = new File(file_totalCnt);
		//create file if not exists
		if(!f.exists()){
			try{ 
				// Parent folders are created first because createNewFile does not create them.
				if (!f.getParentFile().exists()) f.getParentFile().mkdirs();
				f.createNewFile();
			}catch(IOException e) {}
		}
		try{
			
			//only write a higher count, at most once every two hours
			int oldcounter = getCounterFromFile();
			if(oldcounter<c){
				Date today = new Date();
				// lastModified is in milliseconds, so a total file created just above counts as
				// modified now and its first write waits two hours.
				if(today.getTime() - f.lastModified() > 7200000){
					//write to file
					try{
						BufferedWriter out = new BufferedWriter(new FileWriter(f.getPath()));
						out.write(c+"");
						out.close();
					}catch(IOException e) {
					}
				}
			}
		}catch(Exception ie){
			System.out.println("set counter to file error:"+ie.toString());
		}
		
		//save to "counter" directory
		String file_totalCnt_cache = counterFilepath + File.separator + "counter" + File.separator + "VisitorCounter-"+ Calendar.getInstance().get(Calendar.YEAR) + ".txt";
		// One history file per calendar year, kept in a nested counter folder.
		File f_cache= new File(file_totalCnt_cache);
		try{	
			//create file if not exists
			if(!f_cache.exists()){
				try{ 
					if (!f_cache.getParentFile().exists()) f_cache.getParentFile().mkdirs();
					f_cache.createNewFile();
				}catch(IOException ieo) {
					System.out.println("create history counter file error:"+ieo.toString());
				}
			}
			// History lines start with strDate, so a first line starting with it means today is
			// already recorded and nothing is written.
			boolean writeHistory = true;
			BufferedReader bufferedreader = new BufferedReader(new FileReader(f_cache.getPath()));
			String line = "";
			//the newest entry is on the first line
			if((line = bufferedreader.readLine())!=null){
				line = line.trim();
				if(line.startsWith(strDate))
					writeHistory = false;
			}
			bufferedreader.close();
	
			if(writeHistory && f_cache!=null&&f_cache.exists()){
				// The whole file is read and rewritten with today's line in front, followed by the
				// older lines.
				StringBuffer sb = new StringBuffer();
				
				//open and write
				bufferedreader = new BufferedReader(new FileReader(f_cache.getPath()));
				line="";
				while((line = bufferedreader.readLine())!=null)
					sb.append(line+"\n");
				bufferedreader.close();
				
				BufferedWriter out = new BufferedWriter(new FileWriter(f_cache.getPath()));
				// A line holds strDate, the full timestamp and the total, separated by tabs.
				out.write(strDate + "\t" + (new Date())+"\t"+c);
				if(sb!=null&&sb.length()>0){
					out.newLine();
					out.write(sb.toString());
				}
				out.close();
			}
		}catch(Exception ie){
			System.out.println("set counter to cache file error:"+ie.toString() );
		}
		
		//insert today list log
		File f2 = new File(folder_login+"/" + strDate + "/" + remoteAddr);
		//create file if not exists
		if(!f2.exists()){
			try{ 
				// Creates an empty per-address file in today's login folder; visitedToday tests
				// only whether it exists.
				if (!f2.getParentFile().exists()) f2.getParentFile().mkdirs();
				f2.createNewFile();
			}catch(IOException e) {}
		}
		
		//insert date/time and ip record
		File f3 = new File(folder_login+"/" + strDate + ".login");
		File folder_f3 = new File(folder_login+"/" + strDate);
		if(!f3.exists()){
			try{ 
				if (!f3.getParentFile().exists()) f3.getParentFile().mkdirs();
				f3.createNewFile();
			}catch(IOException e) {}
		}
	
		try{
			StringBuffer sb = new StringBuffer();
			try{			
				// Appends, so the day's .login file gains one timestamp-and-address line per
				// counted visit.
				BufferedWriter out = new BufferedWriter(new FileWriter(f3.getPath(), true));
				out.write( (new Date()) + "\t" + remoteAddr + "\n"  );	
				out.close();
			}catch(IOException e){}
		}catch(Exception ie){
			System.out.println("set counter to file error:"+ie.toString() );
		}
		
		//mark the address as online
		File f4 = new File(folder_online+"/" + remoteAddr);
		//create file if not exists
		if(!f4.exists()){
			try{ 
				if (!f4.getParentFile().exists()) f4.getParentFile().mkdirs();
				// The marker stays until doLogout deletes it or doClearOld removes it on a later
				// day.
				f4.createNewFile();
			}catch(IOException e) {}
		}
	}

	
	/**
	 * Appends s to the address's file in today's login folder.
	 */
	public void setTextToFile(String s,  String remoteAddr){		
		//insert today list log
		File f2 = new File(folder_login+"/" + strDate + "/" + remoteAddr);
		//create file if not exists
		if(!f2.exists()){
			try{ 
				if (!f2.getParentFile().exists()){
					f2.getParentFile().mkdirs();
					// Creating today's folder triggers pruning of yesterday's files, so doClearOld
					// runs here once per new day folder.
					doClearOld();
				}
				f2.createNewFile();
			}catch(IOException e) {}
		}

		try{
			BufferedWriter out;
			try{			
				out = new BufferedWriter(new FileWriter(f2.getPath(), true));
				out.write( s );
				out.close();
			}catch(IOException e){
				}
		}catch(Exception ie){
			System.out.println("set counter to file error:"+ie.toString() );
		}
	}

	public int getCounter(){
		return visitorCounter;
	}

	/**
	 * Reads the first line of the total file as an integer. A missing file is created, and a blank
	 * or non-numeric first line yields 0, as does a read error.
	 */
	public int getCounterFromFile(){
		int c = 0;
		File f = new File(file_totalCnt);
		//create file
		if(!f.exists()){
			try{ f.createNewFile(); }
			catch(Exception e){System.out.println(e.toString());}
		}
		try{
			BufferedReader bufferedreader = new BufferedReader(new FileReader(f.getPath()));
			String line = "0";
			if((line = bufferedreader.readLine())!=null){
				line = line.trim();
				line = line.length()>0?line:"0";
				try{
					c = Integer.parseInt(line);
				}catch(Exception e1){ 
					System.out.println("get counter file error(parse error):"+e1.toString());
					c = 0;
				}
			}	

			bufferedreader.close();
		}catch(Exception e){
			System.out.println("get counter file error:"+e.toString());
		}		
		return c;
	}
	
	/**
	 * Concatenates the trimmed lines of the address's file for today without line breaks; returns
	 * empty when the file is absent.
	 */
	public String getTextFromFile(String remoteAddr){		
		int c = 0;
		String rtn = "";
		String filename = folder_login+"/" + strDate + "/" + remoteAddr;
		File f = new File(filename);
		if(!f.exists()){ 
			return rtn;
		}
		try{
			BufferedReader bufferedreader = new BufferedReader(new FileReader(f.getPath()));
			String line = "";
			while((line = bufferedreader.readLine())!=null){
				line = line.trim();
				line = line.length()>0?line:"";
				try{
					rtn += line ;
				}catch(Exception e1){ 
					System.out.println("get text from file "+filename+" error(parse error):"+e1.toString());
					rtn = "";
				}
			}	
			bufferedreader.close();
		}catch(Exception e){
			System.out.println("get text from file "+filename+" error:"+e.toString());
		}		
		return rtn;
	}
	
	private boolean isSpider(){
		boolean rtn = false;
		String strCompare = remoteAddr;
		String str = strCompare;
		if((new File(folder_spider + "/" + strCompare)).exists() )
			rtn = true;
		
		for(int i=1;i<3; i++){
			if(rtn)
				continue;
				
			strCompare = strCompare.substring(0, (strCompare.lastIndexOf(".")>0?strCompare.lastIndexOf("."):0) );
			if(str.equals(strCompare))
				break;
			
			str = strCompare;
			for(int j=0;j<i; j++)
				str += "._";
				
			if((new File(folder_spider + "/" + strCompare)).exists() )
				rtn = true;
		}
		
		return rtn;
	}
	
	/**
	 * True when the address already has a file in today's login folder.
	 */
	private boolean visitedToday(){
		boolean rtn = false;
		File f = new File(folder_login+"/" + strDate + "/" + remoteAddr);
		if(f.exists())
			rtn = true;
		return rtn;
	}
	
	/**
	 * The decision rests on isSpider alone.
	 */
	public boolean canAddIntoCounter(){
		boolean rtn = true;
		if(isSpider()){
			rtn = false;
		}
		return rtn;
	}
	
	@SuppressWarnings("unchecked")
	public Hashtable doCount(@SuppressWarnings("rawtypes") Hashtable currentConnections, String remoteAddr, String sessionID){
		setRemoteAddr(remoteAddr);
		
		if(counter<=0){
			counter = getCounterFromFile();
		}
		
		if(!currentConnections.containsValue(remoteAddr) && canAddIntoCounter()){
			counter++;
			setCounterToFile(counter, remoteAddr);
			currentConnections.put(sessionID, remoteAddr);
		}

		setVisitorCounter(counter);
		return currentConnections;
	}
	
	//logout: record the address in the logout logs and remove it from the online list
	public boolean doLogout(String remoteAddr){		
		// Returns true only when an online marker existed and was deleted; the logout records are
		// written either way.
		setRemoteAddr(remoteAddr);
		boolean rtn = false;
		//insert today list log
		File f2 = new File(folder_logout+"/" + strDate + "/" + remoteAddr);
		//create file if not exists
		if(!f2.exists()){
			try{ 
				if (!f2.getParentFile().exists()) f2.getParentFile().mkdirs();
				f2.createNewFile();
			}catch(IOException e) {}
		}
		
		//insert date/time and ip record
		File f3 = new File(folder_logout+"/" + strDate + ".logout");
		if(!f3.exists()){
			try{ 
				if (!f3.getParentFile().exists()) f3.getParentFile().mkdirs();
				f3.createNewFile();
			}catch(IOException e) {}
		}
	
		try{
			try{			
				BufferedWriter out = new BufferedWriter(new FileWriter(f3.getPath(), true));
				out.write( (new Date()) + "\t" + remoteAddr + "\n"  );	
				out.close();
			}catch(IOException e){}
		}catch(Exception ie){
			System.out.println("set remove list counter to file error:"+ie.toString() );
		}
		
		//check the online file remove if exist
		File f4 = new File(folder_online+"/" + remoteAddr);
		if(f4.exists()){
			rtn = f4.delete();
		}

		return rtn;
	}
	
	/**
	 * Works from yesterday's date string. It deletes only empty files in yesterday's login and
	 * logout folders, leaving non-empty files and the folders in place. It also deletes online
	 * markers last modified on a day other than today.
	 */
	public void doClearOld(){
		Date yesterday = new Date();
		yesterday.setDate(new Date().getDate() - 1);
		String strYesterday =  (DateFormat.getDateInstance()).format(yesterday);
		
		
		//remove login log
		File folder_login_yesterday = new File(folder_login+"/" + strYesterday);
		if(folder_login_yesterday!=null && folder_login_yesterday.isDirectory()){
			File[] files_past_login = folder_login_yesterday.listFiles();
			for(int i=0;i<files_past_login.length;i++){
				if(files_past_login[i].exists() && files_past_login[i].length()<1 ){
					files_past_login[i].delete();
				}
			}
		}
			
		//remove logout log
		File folder_logout_yesterday = new File(folder_logout+"/" + strYesterday);
		if(folder_logout_yesterday!=null && folder_logout_yesterday.isDirectory()){
			File[] files_past_logout = folder_logout_yesterday.listFiles();
			for(int i=0;i<files_past_logout.length;i++){
				if(files_past_logout[i].exists() && files_past_logout[i].length()<1 ){
					files_past_logout[i].delete();
				}
			}
		}
		
		//remove online ip
		File folder1 = new File(folder_online);
		if(folder1!=null && folder1.isDirectory()){
			File[] files = folder1.listFiles();
			String modifiedDate="";
			for(int i=0;i<files.length;i++){
				if(files[i]!=null){
					// Comparing formatted dates instead of times keeps markers touched at any hour
					// today.
					modifiedDate = (DateFormat.getDateInstance()).format(new Date(files[i].lastModified()));
					if(!modifiedDate.equals(strDate) && files[i].lastModified() < new Date().getTime())
						files[i].delete();
				}
			}
		}
		
		
	}
	
		
}
