package org.quamevex.app.webui.util;

import java.util.ArrayList;
import java.util.Map;

import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;

public class MetadataTools {
	
	private Map<String, String[]> items;
	private static String splitter = ":::";

	    /**
	     * Look up items that duplicate the given values and list them as HTML links.
	     * 
	     * @param item_id	item ID
	     * @param value1	first value to compare
	     * @param value2	second value to compare
	     * @param value3	third value to compare
	     * @return one link per duplicate item, or a single error message
	     */
		public String[] checkDuplicate(String item_id, String value1, String value2, String value3){
			String rtn[] = null;
			try{
				Item item1 = null;
				ArrayList list = Item.findDuplicate(null, item_id, value1, value2, value3);
				if (list != null){
					// The array is sized to the whole list, and a slot stays null when its item is
					// null or has no handle. Callers must skip null slots; the numbering follows
					// list position, so it can show gaps.
					rtn = new String[list.size()];
					
			    	for(int i=0;i<list.size();i++){
			     		item1 = (Item)list.get(i);
			     		if(item1!=null&&item1.getHandle()!=null){
			     			// Only the first value of each field is shown, and a missing field
			     			// becomes an empty string.
			     			String title1 = (item1.getMetadata("dc","title","*","*").length>0)?item1.getMetadata("dc","title","*","*")[0].value:"";
			     			String author1 = (item1.getMetadata("dc","creator","*","*").length>0)?item1.getMetadata("dc","creator","*","*")[0].value:"";
			     			String date1 = (item1.getMetadata("dc","date",null,null).length>0)?item1.getMetadata("dc","date",null,null)[0].value:"";
		
			     			// Every value taken from the item is escaped. The base URL comes from
			     			// configuration and is inserted as it is.
			     			rtn[i] = (i+1)+ ". <a target='_blank' href='" + ConfigurationManager.getProperty("dspace.url") + "/handle/" + escapeHtml(item1.getHandle()) + "'>" + escapeHtml(date1) + "    " + escapeHtml(title1) + " / " + escapeHtml(author1) +"</a>";
			     			
			     		}
			    	}
				}else{
					// A null result and a thrown exception give different single-entry messages,
					// which lets callers tell the two cases apart.
					rtn = new String[1];
					rtn[0]="findDup error";
				}
			}catch(Exception e){
				rtn = new String[1];
				rtn[0]="metadatatool error";
				System.out.println("metadatatool error:"+e.toString());
			}
			return rtn;
    	}

		/**
		 * Escapes all five HTML-special characters, so a value can sit in element text or in a
		 * single- or double-quoted attribute. Null becomes an empty string.
		 */
		private static String escapeHtml(String s){
			if (s == null) return "";
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++){
				char ch = s.charAt(i);
				switch (ch){
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&#39;"); break;
					default: sb.append(ch);
				}
			}
			return sb.toString();
		}


}
