package org.quamevex.browse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.DCDate;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Utils;

/**
 * A structure representing the results of a browse.  This includes obtaining
 * the results in a variety of formats and getting maps of the results.
 */
public class BrowseInfo
{
    /** The browse results */
    private List results;

    /** The offset of the first item in the original list of browse results */
    private int overallPosition;

    /** The offset for the start of this page of results */
    private int offset;

    /** The total results available */
    private int total;

    /** Was this cached. */
    private boolean cached;

    private static String listFields = "dc.date, dc.title, dc.creator";
    private static String exportFields = listFields+",dc.relation.*, dc.descrption.abstract";
	private static String dateField = "dc.date";
	private static String titleField = "dc.title";
	private static String authorField = "dc.creator";
	
	private boolean showThumbs;
	private ArrayList hideFields = new ArrayList();
	private ArrayList showFields = new ArrayList();
	private ArrayList fieldData = new ArrayList();
	private ArrayList allFields = new ArrayList();
	
	
	
    /**
     * Construct the browse information object for a given result.
     * The details about the full table are included so that this result can
     * be put into context if necessary.
     *
     * @param results         a list of results, which should never be null
     * @param overallPosition the offset of the first item in this array
     *        in the full table
     * @param total           the total number of rows in the full table
     * @param offset          the offset for the start of this page of results
     */
    public BrowseInfo(List results, int overallPosition, int total, int offset)
    {
        if (results == null)
        {
            throw new IllegalArgumentException("Null result list not allowed");
        }

        // This is a read-only view, so later changes to the caller's list still show through.
        this.results = Collections.unmodifiableList(results);
        this.overallPosition = overallPosition;
        this.total = total;
        this.offset = offset;
    }

    /**
     * Obtain the results of the browse.  This is returned as a simple,
     * unmodifiable list of Objects. What these
     * objects are depends on the type of browse.
     *
     * @return a list of results
     */
    public List getResults()
    {
        return results;
    }

    /**
     * Obtain the results of the browse as String[] data.  This will throw
     * an exception if called on a browse that does not produce Strings.
     *
     * @return the results of the browse as values
     */
    public String[] getStringResults()
    {
        // A non-String element makes toArray throw ArrayStoreException.
        return (String[]) results.toArray(new String[results.size()]);
    }

    /**
     * Obtain the results of the browse as Item objects.  This will throw
     * an exception if called on a browse that does not produce Item objects.
     *
     * @return the results of the browse as items
     */
    public Item[] getItemResults()
    {
        // A non-Item element makes toArray throw ArrayStoreException.
        return (Item[]) results.toArray(new Item[results.size()]);
    }
    
    /**
     * This returns the live list, which stays empty until getMapResults has run.
     */
    public ArrayList getShowFields()
	{
		return this.showFields;
	}
	
	public ArrayList getHideFields()
	{
		return this.hideFields;
	}
	
	
	/**
	 * This returns the per-field data built by getMapResults, including name, tokens and flags.
	 */
	public ArrayList getListFields()
	{
		return this.fieldData;
	}
	
	private ArrayList mapResults = null;
	public ArrayList getMapResults(String contextPath)
	{	
		// The maps are built once per instance. Later calls return the same list even if
		// contextPath differs, and they do not re-read the configuration.
		if (this.mapResults != null) {
			return this.mapResults;
		}
		
		this.showThumbs = ConfigurationManager.getBooleanProperty("webui.browse.thumbnail.show");
		
		String configLine = ConfigurationManager.getProperty("webui.itemlist.columns");
		if (configLine != null)
		{
			// listFields is static, so this value stays in effect for every later BrowseInfo.
			this.listFields = configLine;
		}
		// the collection column is always present
		if(("," + listFields + ",").toLowerCase().indexOf("collection,") < 0) {
			listFields = "collection," + listFields;
		}
		
		configLine = ConfigurationManager.getProperty("webui.itemlist.columns.export");
		if (configLine != null)
		{
			this.exportFields = configLine;
		}
		if(("," + exportFields + ",").toLowerCase().indexOf("collection,") < 0) {
			exportFields = "collection," + exportFields;
		}
		
		
		Hashtable dataColl = new Hashtable();
		
		StringTokenizer st = new StringTokenizer(this.listFields, ",");
		String field, field2;
		this.allFields = new ArrayList();
		this.showFields = new ArrayList();
		this.hideFields = new ArrayList();
		
		
		while (st.hasMoreTokens())
		{
			field = st.nextToken().toLowerCase().trim();
			if(field == null || field.trim().length() < 1) {
				continue;
			}
			// A suffix in parentheses is dropped, so "dc.date.issued(date)" becomes
			// "dc.date.issued". A token that starts with "(" is kept whole.
			if(field.indexOf("(")>0) {
				field2 = field.substring(0, field.indexOf("("));
			} else {
				field2 = field;
			}
			// allFields holds each name once, but showFields keeps every listed entry in order,
			// including repeats.
			if(!this.allFields.contains(field2)) {
				this.allFields.add(field2);
			}
			this.showFields.add(field2);
		}
		 
		st = new StringTokenizer(this.exportFields, ",");
		while (st.hasMoreTokens())
		{
			field = st.nextToken().toLowerCase().trim();
			if(field == null || field.trim().length() < 1) {
				continue;
			}
			if(field.indexOf("(")>0) {
				field2 = field.substring(0, field.indexOf("("));
			} else {
				field2 = field;
			}
			if(!this.allFields.contains(field2)) {
				this.allFields.add(field2);
			}
			// Export-only fields are hidden, each once. Fields already shown are never added here.
			if(!this.showFields.contains(field2) && !this.hideFields.contains(field2)) {
				this.hideFields.add(field2);
			}
		}
		
		// The bitstream column is always shown and the url column is always hidden.
		this.showFields.add("bitstream");
		this.allFields.add("bitstream");
		
		this.hideFields.add("url");
		this.allFields.add("url");
		
		for(int i=0;i<allFields.size();i++){
			boolean emph = false;
			Hashtable data = new Hashtable();
			String field3 = (allFields.get(i)!=null)?allFields.get(i).toString():"";
			// An empty name stops the loop, so later names get no field data.
			if(field3.length()==0){
				break;
			}
			// Any name with ".date" after its first character is treated as a date, such as
			// "dc.date.issued".
			if(field3.indexOf("(date)")>0 || field3.indexOf(".date")>0){
				field3 = field3.replaceAll("\\(date\\)", "");
				data.put("isDate", new Boolean(true));
			}
			
			if(field3.indexOf(".creator")>0 || field3.indexOf(".author")>0){
				data.put("isAuthor", new Boolean(true));
			}
			
			if(field3.indexOf(".title")>0 || field3.indexOf(".title")>0){
				data.put("isTitle", new Boolean(true));
			}
			
			// Slots hold schema, element and qualifier, with "" for a missing part. "dc.title"
			// gives {"dc","title",""} and "dc.relation.*" gives {"dc","relation","*"}. Parts past
			// the third go to standard output instead.
			String[] tokens = new String[]{"","",""};
			
			int k = 0;
			StringTokenizer eq = new StringTokenizer(field3, ".");
			while (eq.hasMoreTokens())
			{
				try {
					tokens[k] = eq.nextToken().toLowerCase().trim();
				} catch(Exception e) {
					System.out.println(k +" "+ field3 +" "+ e.toString());
				}
				k++;
				if(k > 5) {
					break;
				}
			}
			data.put("tokens", tokens);
			data.put("name", field3);
			fieldData.add(data);
		}
		
		
		ArrayList rtn = new ArrayList();
		for(int i=0;i<results.size();i++){
			Item item = null;
			// Null entries are skipped. Any other entry must be an Item.
			if(results.get(i)!=null){
				item = (Item)results.get(i);
			}else{
				continue;
			}
			if(item != null){
				
				Hashtable data = new Hashtable();
				for(int k=0;k<fieldData.size();k++){
					Hashtable fieldInfo = ((fieldData.get(k) != null)?(Hashtable)fieldData.get(k):new Hashtable());
					String[] tokens = (fieldInfo.get("tokens") != null)?(String[])fieldInfo.get("tokens"):new String[3];
					
					String fieldName = (fieldInfo.get("name")!=null)?(String)fieldInfo.get("name"):"";
					String schema = tokens[0];
					String element = tokens[1];
					String qualifier = tokens[2];
					String itemLink = "";
					
					boolean isAuthor = (fieldInfo.get("isAuthor")!=null)?((Boolean)fieldInfo.get("isAuthor")).booleanValue():false;
					boolean isDate = (fieldInfo.get("isDate")!=null)?((Boolean)fieldInfo.get("isDate")).booleanValue():false;
					boolean isTitle = (fieldInfo.get("isTitle")!=null)?((Boolean)fieldInfo.get("isTitle")).booleanValue():false;
					boolean emph = false;
					
					DCValue[] dcVals;
					
	   				if(qualifier.equals("*"))
	   				{
	   					dcVals = item.getMetadata(schema, element, "*", "*");
	   				}
	   				else if(qualifier.equals(""))
	   				{
	   					dcVals = item.getMetadata(schema, element, null, "*");
	   				}
	   				else
	   				{
	   					dcVals = item.getMetadata(schema, element, qualifier, "*");
	   				}
	   				
		   			// Names are cached per owning collection across all rows, so getNameFullPath
		   			// runs once per collection. If the lookup fails, the row has no collection
		   			// keys.
		   			if("collection".equals(fieldName)) {
		   				try {	
							Collection own_coll = item.getOwningCollection();
							String coll_name = (dataColl.get(own_coll) != null)? (String)dataColl.get(own_coll) : null;
							
							if(coll_name == null) {
								coll_name = own_coll.getNameFullPath();
								dataColl.put(own_coll, coll_name);
							}
							if(coll_name.length()>0) {
								data.put("collection-html","<a href='"+contextPath+"/handle/"+own_coll.getHandle()+"'>"+Utils.addEntities(coll_name)+"</a>");
								data.put("collection",coll_name);
							}
						} catch (Exception ee) {
							
						}
	   				}
				
	   				
	   				// Keys are stored only when the field has values, so an empty field leaves no
	   				// entry in the row. Collection keys set above are not replaced by "-".
	   				String metadata = "-";
	   				String metadata_html = "-";
	   			    if(dcVals.length > 0){
	   			    	try {
	   			    		
	   			    		//Values with style/class definitions
	   						String extras = "";
	   						
		   					// Dates and titles use only the first value.
		   					if(isDate)
		   					{
		   						String thumbs = "";
		   						if(showThumbs) {
		   							
		   						}
		   						
		   						DCDate dd = new DCDate(dcVals[0].value);
		   						metadata = UIUtil.displayDate(dd, false, false);
		   						metadata_html = metadata + thumbs;
		   					}else if(fieldName.equals(titleField)) {
		   						itemLink = contextPath + "/handle/" + item.getHandle();
		   						
		   						
		   						metadata = Utils.addEntities(dcVals[0].value);
		   						metadata_html = "<a href='"+itemLink+"'>"+metadata+"</a>";
		   					}
		   					else
		   					{
		   						
		   						
		   						// Values are joined with "; ". For creators "A" and "B", metadata
		   						// is "A; B". The HTML form is escaped, and each author links by
		   						// their UTF-8 URL-encoded value.
		   						StringBuffer sb = new StringBuffer();
		   						for (int j = 0; j < dcVals.length; j++)
		   						{
		   							if(j == 0) {
		   								metadata = "";
		   							}
		   							
		   							String value_htnl = Utils.addEntities(dcVals[j].value);
		   							String value = dcVals[j].value;
		   							
							    	if(isAuthor){
							    		sb.append("<a href='"+contextPath+"/items-by-author?author="+
							    						URLEncoder.encode(dcVals[j].value, "utf-8")+
							    					"'>"); 
		   								sb.append(value_htnl);
							    		sb.append("</a>");
							    	}else{
		   								sb.append(value_htnl);
		   							}
		   							
		   							metadata = metadata +value;
		   							
		   							if (j < dcVals.length - 1)
		   							{
		   								sb.append("; ");
		   								metadata = metadata +"; ";
		   							}
		   						}
		   						if(isAuthor) {
		   							metadata_html = "<em>"+sb.toString()+"</em>";
		   						} else {
		   							metadata_html = sb.toString();
		   						}
		   					}
		   					
		   					metadata_html = (extras.length() > 0? "<div "+extras+">" : "") + metadata_html + (extras.length() > 0 ? "</div>" : "");
		   					
	   			    	} catch(Exception e) {
	   			    		
	   			    	}
	   					
	   					String url = ConfigurationManager.getProperty("dspace.url") + "/handle/" + item.getHandle();
	   					url = url.replaceAll("//handle/", "/handle/");
	   					
	   					// Keys come from the field name: "dc.relation.*" gives "dc-relation-html"
	   					// and "dc-relation-*", while "dc.title" gives "dc-title-html" and
	   					// "dc-title".
	   					data.put(fieldName.replaceAll("\\.\\*","").replaceAll("\\.", "-")+ "-html",metadata_html);
						data.put(fieldName.replaceAll("\\.", "-"),metadata);
						
						data.put("id",item.getID()+"");
						data.put("url", url);
						data.put("item", item);
	   				}
					
				}
				
				
				String fulltextImgAll =  "";
				String bitstreamAll = "";
				
				try {
					String handle = item.getHandle();
					Bundle[] bundles = item.getBundles("ORIGINAL");
					for(int j = 0; j < bundles.length; j++ ) {
						Bitstream[] bitstreams = bundles[j].getBitstreams();
						for(int m = 0; m < bitstreams.length; m++) {
							String fulltextImg = "";
							String bsLink = "";
							
							String fullLink = ConfigurationManager.getProperty("dspace.url");
							// The link uses the handle and sequence id when both exist, and
							// otherwise the bitstream id.
							if(handle != null && bitstreams[m].getSequenceID()>0)
							{
								bsLink = "/bitstream/" + handle + "/" + bitstreams[m].getSequenceID() + "/";
							} else {
								bsLink = "/retrieve/" + bitstreams[m].getID() + "/";
							}
							
							// This holds newline-separated absolute URLs. It is built before the
							// name checks, so it also lists unnamed and derived text files.
							bitstreamAll += (bitstreamAll.length()>0 ? "\n" : "") + (fullLink.endsWith("/") ? fullLink.substring(0, fullLink.length()-1) : fullLink) + bsLink;
							bsLink = contextPath + bsLink;
							
							if(bitstreams[m].getName()!=null) {
								// The prefix is the name before its last dot. "report.pdf.txt"
								// gives "report.pdf" and is skipped, while "notes.txt" gives
								// "notes" and is kept.
								String bitstream_name_prefix = bitstreams[m].getName().substring(0, (bitstreams[m].getName().lastIndexOf(".")>=0 ? bitstreams[m].getName().lastIndexOf(".") : bitstreams[m].getName().length()));
								
								// skip derived text files such as "name.pdf.txt"
								if(bitstreams[m].getName().endsWith(".txt") && bitstream_name_prefix.indexOf(".")>=0 ) {
									continue;
								}
								bsLink = "<a target=\"_blank\" title=\""+Utils.addEntities(bitstreams[m].getName())+"\" href=\""+Utils.addEntities(bsLink+bitstreams[m].getName())+"\">";
								
								fulltextImg += bitstreams[m].getIcon();
								
								fulltextImgAll += bsLink + 
								"<img class='fulltexticon' src='" + contextPath + fulltextImg+"' border='0'>" +
								"</a>";
							}
						}
					}
					
				} catch(Exception e) {
					
				}
				
				// Both bitstream keys are set only when at least one icon link was produced.
				if(fulltextImgAll.length() > 0) {
					data.put("bitstream-html",fulltextImgAll);
					data.put("bitstream",bitstreamAll);
				}
				
				rtn.add(data);
			}
		}
		this.mapResults = rtn;
		return rtn;
	}

    /**
     * How many results there are in this browse.  Should be the same
     * as the size of the list returned by {@link #getResults()}.
     * @return the number of results
     */
    public int getResultCount()
    {
        return results.size();
    }

    /**
     * The position in the full set of results of the first element
     * of this set. This is essentially the offset from the beginning
     * of the results.
     */
    public int getOverallPosition()
    {
        return overallPosition;
    }

    /**
     * The total set of results, not just those that appear in
     * this batch of results.
     */
    public int getTotal()
    {
        return total;
    }

    /**
     * The offset for the start of this page of results
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * Returns true if this batch of results represents the start of
     * the total (unsplit) set of results
     */
    public boolean isFirst()
    {
        return overallPosition == 0;
    }

    /**
     * Returns true if this batch of results represents the end of
     * the total (unsplit) set of results
     */
    public boolean isLast()
    {
        // For example, position 20 with 10 results and a total of 30 is last.
        return (overallPosition + getResultCount()) == total;
    }

    /**
     * Was this response cached?
     */
    public boolean wasCached()
    {
        return cached;
    }

    /**
     * Set whether this response was cached - code outside of the
     * browse package should not generally use this method.
     */
    void setCached(boolean b)
    {
        cached = b;
    }

    /**
     * Set the offset for the start of this page of results.
     *
     * @param offset the new offset
     */
    public void setOffset(int offset)
    {
        this.offset = offset;
    }
}
