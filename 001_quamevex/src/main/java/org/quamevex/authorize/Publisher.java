package org.quamevex.authorize;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Wraps one publisher row. Rows loaded by find, findByKeyword or findAll also carry iprange_start
 * and iprange_end from the linked accesslimit row, which are read-only here.
 */
public class Publisher {
    /** The context this publisher is in */
	private Context myContext;

    /** The row in the table representing this publisher */
	private TableRow myRow;

    /**
     * Construct an Publisher from a given context and tablerow
     *
     * @param context
     *            The context this publisher is in
     * @param row
     *            The corresponding row in the table
     */
	Publisher(Context context, TableRow row)
    {
        myContext = context;
        myRow = row;
    }
    /**
     * Find the publisher in the database with a given ID.
     *
     * @param context
     *            The context this publisher is in
     * @param id
     *            The ID of the publisher
     *
     * @return The corresponding publisher, or null if not found
     */
    public static Publisher find(Context context, int id) throws SQLException
    {
    	// The left join still finds a publisher that has no access limit; its IP columns are then
    	// null.
    	String strSQL = "SELECT P.*, A.iprange_start, A.iprange_end " +
    							" FROM PUBLISHER P left JOIN ACCESSLIMIT A ON A.ID=P.ACCESSLIMIT_ID " +
    							" WHERE P.ID=?";
    	TableRow row = DatabaseManager.querySingle(context, strSQL, id);
    	
        if (row == null)
        {
            return null;
        }
        else
        {
        	return new Publisher(context, row);
        }
    }
    
    /**
     * Find the publisher in the database whose name matches a given keyword.
     *
     * @param context
     *            The context this publisher is in
     * @param kw
     *            The keyword to match against the publisher name
     *
     * @return The corresponding publisher, or null if not found
     */
    public static Publisher findByKeyword(Context context, String kw) throws SQLException
    {
    	String strSQL = "SELECT P.*, A.iprange_start, A.iprange_end " +
    						" FROM PUBLISHER P left JOIN ACCESSLIMIT A ON A.ID=P.ACCESSLIMIT_ID ";
    	// Matches in two directions: the trimmed lower-case name contains kw, or kw contains that
    	// name. A longer title that includes a publisher's name therefore matches that publisher.
    	strSQL += " WHERE trim(lower(p.NAME)) LIKE ? or ? like concat('%',lower(trim(p.name)),'%')";
    	// When several publishers match, only one row is returned, and no ORDER BY fixes which
    	// one.
    	TableRow row = DatabaseManager.querySingle(context, strSQL, "%"+kw+"%", String.valueOf(kw));

        if (row == null)
        {
            return null;
        }
        else
        {
        	return new Publisher(context, row);
        }
    }


    /**
     * Create a new publisher
     *
     * @param context
     *            DSpace context object
     */
    public static Publisher create(Context context) throws SQLException, AuthorizeException
    {
        // The new row comes straight from the publisher table, so it has no joined IP columns
        // until it is reloaded through find.
        TableRow row = DatabaseManager.create(context, "publisher");
        return new Publisher(context,row);
    }
    /**
     *  根据各种条件来得到publisher
     */
    public static Publisher[] findAll(Context context,String sortField) throws SQLException
    {
    	String strSQL = "SELECT  P.*, A.iprange_start, A.iprange_end " +
    						" FROM publisher  P LEFT JOIN ACCESSLIMIT A ON A.ID=P.ACCESSLIMIT_ID ";
		// An empty sortField means no ordering. Otherwise the value is appended as it stands;
		// columns may need the P or A alias to name them.
		if(sortField.length() > 0)
		{
			strSQL += " ORDER BY " + sortField;
		}
 	    
		TableRowIterator rows = DatabaseManager.query(context,strSQL);
 	    List pRows = rows.toList();
 	    Publisher[] p = new Publisher[pRows.size()];
 	    
		for(int i = 0; i < pRows.size(); i ++)
		{
			TableRow row = (TableRow) pRows.get(i);
			// When the context already holds a Publisher for this id, that object is returned
			// instead of the freshly joined row.
			Publisher fromCache = (Publisher) context.fromCache(
					Publisher.class, row.getIntColumn("id"));
			if (fromCache != null) {
				p[i] = fromCache;
			} else {
				p[i] = new Publisher(context, row);
			}
		}
		return p;
    }
    /**
     * Delete the Publisher information in the database.  Doesn't delete
     * information from subtables - does not check REFERENTIAL INTEGRITY. 
     * 
     */
    public void delete() throws SQLException
    {
        // Resource policies and bitstreams that carry this publisher_id are left unchanged.
        DatabaseManager.delete(myContext, myRow);
    }

    /**
     * get the ID of this publisher
     *
     * @return the ID of the publisher (database col: id)
     */
    public int getID()
    {
        return myRow.getIntColumn("id");
    }
    /**
     * set the access limit ID of this publisher
     *
     * @param id
     *            The ID of the access limit
     */
    public void setAccessLimitID(int id)
    {
        // The joined iprange columns are not refreshed; reload through find to see the new range.
        myRow.setColumn("accesslimit_id", id);
    }
    /**
     * get the access limit ID of this publisher
     *
     * @return the ID of the access limit (database col: accesslimit_id)
     */
    public int getAccessLimitID()
    {
        return myRow.getIntColumn("accesslimit_id");
    }
    /**
     * get the IP range start of this publisher
     *
     * @return the start of the IP range (database col: iprange_start)
     */
    public String getIPRangeStart()
    {
        // Comes from the joined accesslimit row, not from the publisher table.
        return myRow.getStringColumn("iprange_start");
    }
    /**
     * get the IP range end of this publisher
     */
    public String getIPRangeEnd()
    {
        return myRow.getStringColumn("iprange_end");
    }

    /**
     * set the ID of the this publisher
     *
     * @param id
     *            The New ID of the publisher
     */
    public void setID(int id)
    {
        myRow.setColumn("id", id);
    }
    
    
   /**
     * get the Name of this publisher
     */
    public String getName()
    {
        return myRow.getStringColumn("name");
    }

    /**
     * set the name of this publisher
     */
    public void setName(String name)
    {
        myRow.setColumn("name", name);
    }
    
    /**
    * get the Description of this publisher
    */
   public String getDescription()
   {
       return myRow.getStringColumn("description");
   }

   /**
    * set the Description of this publisher
    */
   public void setDescription(String desc)
   {
       myRow.setColumn("description", desc);
   }

    /**
     * get the start date of this publisher
     */
    public Date getStartDate()
    {
        return myRow.getDateColumn("start_date");
    }

    /**
     * set the start date of this publisher
     */
    public void setStartDate(Date d)
    {
        myRow.setColumn("start_date", d);
    }

    /**
     * get the end date of this publisher
     */
    public Date getEndDate()
    {
        return myRow.getDateColumn("end_date");
    }

    /**
     * set the end date of this publisher
     */
    public void setEndDate(Date d)
    {
        myRow.setColumn("end_date", d);
    }

    
    /**
     * set the rule of this publisher
     */
    public void setRule(String r)
    {
        myRow.setColumn("rule", r);
    }
    /**
     * get the rule of this publisher
     */
    public String getRule()
    {
        return myRow.getStringColumn("rule");
    }
    /**
     * set the English rule of this publisher
     */
    public void setRuleEn(String r)
    {
        myRow.setColumn("rule_en", r);
    }
    /**
     * get the English rule of this publisher
     */
    public String getRuleEn()
    {
        return myRow.getStringColumn("rule_en");
    }
    
    /**
     * set the rulestart of this publisher
     */
    public void setRuleStart(String r)
    {
        myRow.setColumn("rule_start", r);
    }
    /**
     * get the rulestart of this publisher
     */
    public String getRuleStart()
    {
        // AuthorizeScan reads this as "0" or as an integer plus y, m or d.
        return myRow.getStringColumn("rule_start");
    }
    
    /**
     * set the ruleperiod of this publisher
     */
    public void setRulePeriod(String r)
    {
        myRow.setColumn("rule_period", r);
    }
    /**
     * get the ruleperiod of this publisher
     */
    public String getRulePeriod()
    {
        // AuthorizeScan reads this only when it starts with "+", followed by an integer and a
        // unit.
        return myRow.getStringColumn("rule_period");
    }
    
    /**
     * set the external link of this publisher
     */
    public void setExtLink(String e)
    {
        myRow.setColumn("ext_link", e);
    }
    /**
     * get the external link of this publisher
     */
    public String getExtLink()
    {
        return myRow.getStringColumn("ext_link");
    }
    /**
     * Update the Publisher information to the database.
     *
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(myContext, myRow);
    }

}
