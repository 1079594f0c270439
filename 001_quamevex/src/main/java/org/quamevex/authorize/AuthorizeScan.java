/*
 * Recomputes access settings on resource policies that belong to bitstreams (resource_type_id=0)
 * for one publisher. The overloads that take a publisher id list the matching policies, look up
 * the Publisher, and pass each policy id to a per-policy overload. Each per-policy overload runs
 * one UPDATE on resourcepolicy and returns its affected-row count, which the callers add up. Every
 * method catches and drops all exceptions, so a failure shows up only as a smaller or zero count.
 * The date overload builds start_date and end_date from the item's date metadata and the
 * publisher's rule_start and rule_period strings.
 */
package org.quamevex.authorize;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.quamevex.core.Context;
import org.quamevex.core.Datetime;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

public class AuthorizeScan {
    public static void main(String[] args) throws Exception
    {
        // Only a Context is opened here; main runs no scan.
        Context c = new Context();
    }

    /**
     * 设定规则，更改policy
     */
    public static int setPublisherLimit(Context c,int publisher_id)
    {
    	int rtn=0;
    	//更改IP权限
    	rtn=setPublisherIPLimit(c,publisher_id);
    	//更改时间权限
    	rtn=setPublisherDateLimit(c,publisher_id);
    	return rtn;
    }
    /*
     * 修改时期限制
     */
    public static int setPublisherDateLimit(Context c,int publisher_id)
    {
    	int rtn=0;
    	//设定规则，更改policy
    	String query = " select * from resourcepolicy r inner join bitstream b on b.bitstream_id=r.resource_id "+
    							" left join publisher p on p.id=r.publisher_id "+
    							" where resource_type_id=0 and r.publisher_id =?";
    	try {
    		TableRowIterator tri = DatabaseManager.query(c, query,publisher_id);
			while (tri.hasNext())
			{
				TableRow row = tri.next();
				Publisher p=Publisher.find(c, publisher_id);
				int policy_id=row.getIntColumn("policy_id");
				// The per-policy count is added to rtn, so the result is the total number of
				// policy rows updated.
				rtn+=setPublisherDateLimit(c,p,policy_id);
			}
			if(tri!=null)tri.close();
		} catch (Exception e) {
		}
		return rtn;
    }
    //设定发布限制
    public static int setPublisherIPLimit(Context c,Publisher publisher,int policy_id)
    {
    	int rtn=0;
    	String accesslimit_id="";
    	// The subquery takes the smallest text_value of the item's date field with an empty
    	// qualifier. Here it only matters whether the policy row is found.
    	String query = " select *, (select min(text_value) from metadatavalue " +
    			"where item_id=i.item_id and metadata_field_id=(select min(metadata_field_id) from metadatafieldregistry " +
    			"where element='date' and (qualifier is null or qualifier='')))" +
    			" as date1"+
    			" from resourcepolicy r " +
    							" inner join bitstream b on b.bitstream_id=r.resource_id " +
    							" inner join bundle2bitstream b2 on b.bitstream_id=b2.bitstream_id " +
    							" inner join item2bundle i on b2.bundle_id=i.bundle_id " +
    							" where resource_type_id=0 and policy_id=?";
		// A null publisher leaves accesslimit_id empty, and then no UPDATE runs and the method
		// returns 0.
		if(publisher!=null)accesslimit_id=publisher.getAccessLimitID()+"";
		
		try {
    		TableRow row = DatabaseManager.querySingle(c, query,policy_id);
			if(row!=null && accesslimit_id.length()>0)
			{
				query="update resourcepolicy set ";
				
				if(accesslimit_id.length()>0)
					query+=" accesslimit_id='"+accesslimit_id+"'";
				else
					query+=" accesslimit_id = null";
			    query+=" where policy_id=?";
			    rtn=DatabaseManager.updateQuery(c, query, policy_id);
			}
		} catch (Exception e) {
		}
		return rtn;
    }
    //设定发布连接地址
    public static int setPublisherExtLink(Context c,int publisher_id,String ext_link)
    {
    	int rtn=0;
		// Every bitstream row with this publisher_id gets the same link, and the number of those
		// rows is returned.
		String query = " update bitstream set ext_link=? " +
    						"where publisher_id=? ";
		try {
			rtn=DatabaseManager.updateQuery(c, query,ext_link,publisher_id);
		} catch (Exception e) {
		}
		return rtn;
    }
    //设定发布限制
    public static int setPublisherIPLimit(Context c,int publisher_id)
    {
    	int rtn=0;
    	//设定规则，更改policy
    	String query = " select * from resourcepolicy r inner join bitstream b on b.bitstream_id=r.resource_id " +
    							" left join publisher p on p.id=r.publisher_id " +
    							" where resource_type_id=0 and r.publisher_id =? ";
    	try {
    		TableRowIterator tri = DatabaseManager.query(c, query,publisher_id);
			while (tri.hasNext())
			{
				TableRow row = tri.next();
				Publisher p=Publisher.find(c, publisher_id);
				int policy_id=row.getIntColumn("policy_id");
				rtn+=setPublisherIPLimit(c,p,policy_id);
			}
		} catch (Exception e) {
		}
		return rtn;
    }
    //设定发布限制
    public static int setPublisherDateLimit(Context c,Publisher publisher,int policy_id)
    {
    	int rtn=0;
    	String rule_start="", rule_period="",start_date="",end_date="",date_publish="";
    	String query = " select *, (select min(text_value) from metadatavalue " +
    			"where item_id=i.item_id and metadata_field_id=(select min(metadata_field_id) from metadatafieldregistry " +
    			"where element='date' and (qualifier is null or qualifier='')))" +
    			" as date1"+
    			" from resourcepolicy r " +
    							" inner join bitstream b on b.bitstream_id=r.resource_id " +
    							" inner join bundle2bitstream b2 on b.bitstream_id=b2.bitstream_id " +
    							" inner join item2bundle i on b2.bundle_id=i.bundle_id " +
    							" where resource_type_id=0 and policy_id=?";
		if(publisher!=null){
			rule_start=publisher.getRuleStart();
			rule_period=publisher.getRulePeriod();
		}
		
		try {
    		TableRow row = DatabaseManager.querySingle(c, query,policy_id);
			if(row!=null)
			{
				date_publish=row.getStringColumn("date1");
				// Pads a partial publish date to three parts. For example, "2010" becomes
				// "2010-01-01", and "2010-5" becomes "2010-5-01", because parts that are present
				// are kept unpadded.
				if(date_publish.length()>0){
					// normalise the publish date to yyyy-MM-dd, filling missing parts with 01
					String[] dateArray=date_publish.split("-");
					date_publish="";
					for (int i=0;i<3;i++)
					{
						if(i>0)date_publish+="-";
						if(dateArray.length>i && dateArray[i].length()>0)date_publish+=dateArray[i];
						else date_publish+="01";
					}
					Date date_s=null;
					Date date_e=null;
					// A rule_start of "0" starts access on the publish date. Any other value is a
					// number plus a unit letter y, m or d. For example, "6m" with a publish date
					// of 2010-03-01 gives j=6 and a start of 2010-09-01. If parsing fails,
					// start_date stays empty.
					if("0".equals(rule_start)){start_date=date_publish;date_s=new SimpleDateFormat("yyyy-MM-dd").parse(date_publish);}
					else if(rule_start.length()>0){
						int j=0;
						SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							j = Integer.parseInt(rule_start.substring(0,rule_start.length()-1));
							date_s=bartDateFormat.parse(date_publish);
	
							if(rule_start.toLowerCase().endsWith("y"))date_s.setYear(date_s.getYear()+j);
							else if(rule_start.toLowerCase().endsWith("m"))date_s.setMonth(date_s.getMonth()+j);
							else if(rule_start.toLowerCase().endsWith("d"))date_s.setDate(date_s.getDate()+j);
							start_date=Datetime.getDateString(date_s, "yyyy-MM-dd");
						} catch (Exception e) {
						}
					}
					// A rule_period such as "+1y" has its number read from between the sign and
					// the unit. date_e is the same Date object as date_s, so the period is added
					// to the start in place. For example, a start of 2010-09-01 gives an end of
					// 2011-09-01. start_date was already turned into a string, so it does not
					// change.
					if(rule_period.startsWith("+") && rule_period.length()>1){
						date_e=date_s;
						int j=0;
						SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						try {
							// with no start rule the period runs from the publish date
							if(date_s==null)date_e=date_s=bartDateFormat.parse(date_publish);
							j = Integer.parseInt(rule_period.substring(1,rule_period.length()-1));
							if(rule_period.toLowerCase().endsWith("y"))date_e.setYear(date_s.getYear()+j);
							else if(rule_period.toLowerCase().endsWith("m"))date_e.setMonth(date_s.getMonth()+j);
							else if(rule_period.toLowerCase().endsWith("d"))date_e.setDate(date_s.getDate()+j);
							end_date=Datetime.getDateString(date_e, "yyyy-MM-dd");
						} catch (Exception e) {
						}
					}
					
					// Both columns are always set, and an empty value is written as null, so a
					// rule with only a period clears any earlier start_date.
					if(start_date.length()>0 || end_date.length()>0){
						query="update resourcepolicy set ";
						
						if(start_date.length()>0)query+=" start_date='"+start_date+"'";
						else query+=" start_date = null";
						query+=",";
						if(end_date.length()>0)query+=" end_date='"+end_date+"'";
						else query+=" end_date = null";
					    query+=" where policy_id=?";
					    rtn=DatabaseManager.updateQuery(c, query, policy_id);
					}
				}
			}
		} catch (Exception e) {
		}
		return rtn;
    }
}
