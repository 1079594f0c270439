package org.quamevex.authorize;

import java.sql.SQLException;
import java.util.List;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * Wraps one row of the accessLimit table. Setters change only the in-memory row; the database sees
 * the changes only after update().
 */
public class AccessLimit {
    /** The context this accessLimit restriction is in */
    private Context myContext;

    /** The row in the table representing this accessLimit restriction */
    private TableRow myRow;


    /**
     * Construct an AccessLimit from a given context and tablerow
     *
     * @param context
     *            The context this accesslimit restriction is in
     * @param row
     *            The corresponding row in the table
     */
    AccessLimit(Context context, TableRow row)
    {
        myContext = context;
        myRow = row;
    }


    /**
     * Find the accesslimit restriction in the database with a given ID.
     *
     * @param context
     *            The context this accesslimit restriction is in
     * @param id
     *            The ID of the accesslimit restriction
     *
     * @return The corresponding accesslimit restriction, or null if not found
     */
    public static AccessLimit find(Context context, int id) throws SQLException
    {
        // Looks the row up by primary key. When no row has this id, the result is null, not an
        // exception.
        TableRow row = DatabaseManager.find(context, "accessLimit", id);

        if (row == null)
        {
            return null;
        }
        else
        {
            return new AccessLimit(context, row);
        }
    }

    /**
     * 根据AID来获得相应的结果集。正常来说，这里只有一条数据才对。
     *
     * @param context
     *            The context this resource limit restriction is in
     * @param id
     *            The ID of the accesslimit restriction
     */
    public static AccessLimit[] findByAID(Context context, int id) throws SQLException
    {
    	// Matches on the primary key, so the array holds at most one element. It is empty when the
    	// id is unknown.
    	TableRowIterator tri = DatabaseManager.query(context, "select * from accessLimit where id=?",id);
 	    List alRows = tri.toList();
 	    AccessLimit[] al = new AccessLimit[alRows.size()];
 	    
		for(int i = 0; i < alRows.size(); i ++)
		{
			TableRow row = (TableRow) alRows.get(i);
			// When the context already holds an AccessLimit for this id, that object is returned
			// instead of a new wrapper over the row just read, so in-memory edits made through it
			// are kept.
			AccessLimit fromCache = (AccessLimit) context.fromCache(
					AccessLimit.class, row.getIntColumn("id"));
			if (fromCache != null) {
				al[i] = fromCache;
			} else {
				al[i] = new AccessLimit(context, row);
			}
		}
		return al;
    }
    /**
     * Creates a new accesslimit restriction in the database. Note: caller is
     * responsible for setting up and committing the context
     *
     * @param context
     *            DSpace context object
     */
    public static AccessLimit create(Context context) throws SQLException, AuthorizeException
    {
        // Create a table row
    	TableRow row = DatabaseManager.create(context, "AccessLimit");

        // Columns set after this call are written only by a later update().
        return new AccessLimit(context, row);
    }

    
    /**
     * Get an array of all accesslimit restrictions
     * 
     * @param context
     *            DSpace context object
     * @param sortField
     *            SQL ORDER BY clause; empty for no ordering.
     */
    public static AccessLimit[] findAll(Context context, String sortField) throws SQLException
    {
    	String strSQL = "SELECT * FROM accesslimit ";
		// An empty sortField means no ordering. A non-empty value is appended after ORDER BY as it
		// stands, so it must be valid SQL for the accesslimit table. A null value throws
		// NullPointerException.
		if(sortField.length() > 0)
		{
			strSQL += " ORDER BY " + sortField;
		}
 	    
		TableRowIterator rows = DatabaseManager.query(context,strSQL);
 	    List alRows = rows.toList();
 	    AccessLimit[] al = new AccessLimit[alRows.size()];
 	    
		for(int i = 0; i < alRows.size(); i ++)
		{
			TableRow row = (TableRow) alRows.get(i);
			AccessLimit fromCache = (AccessLimit) context.fromCache(
					AccessLimit.class, row.getIntColumn("id"));
			if (fromCache != null) {
				al[i] = fromCache;
			} else {
				al[i] = new AccessLimit(context, row);
			}
		}
		return al;
    }
    
    
    /**
     * Delete the AccessLimit information in the database.  Doesn't delete
     * information from subtables - does not check REFERENTIAL INTEGRITY.
     *
     */
    public void delete() throws SQLException
    {
        // Publisher and resourcepolicy rows that hold this id in accesslimit_id are left
        // unchanged.
        DatabaseManager.delete(myContext, myRow);
    }

    /**
     * get the ID of this accessLimit
     *
     * @return the ID of the accessLimit (database col: id)
     */
    public int getID()
    {
        return myRow.getIntColumn("id");
    }


    /**
     * Set the accessLimit ID
     *
     * @param id
     *           The ID number of the accessLimit
     */
    public void setAccessLimitID(int id)
    {
        // Writes the same id column as setID; the two setters are interchangeable.
        myRow.setColumn("id", id);
    }


    /**
     * get the ID of this accessLimit
     *
     * @return the accessLimit ID (database col: id)
     */
    public int getAccessLimitID()
    {
        // Reads the same column as getID.
        return myRow.getIntColumn("id");
    }


    /**
     * Set the ID of this accessLimit
     *
     * @param id
     *            The ID number of the accessLimit
     */
    public void setID(int id)
    {
        myRow.setColumn("id", id);
    }

   /**
     * get the Name of the accessLimit (database col: name)
     * @return
     */
    public String getName()
    {
        return myRow.getStringColumn("name");
    }

    /**
     * set the Name of the accessLimit
     *
     * @param name
     *            The accessLimit Name
     */
    public void setName(String name)
    {
        myRow.setColumn("name", name);
    }
       /**
     * get the Description of the accessLimit (database col: description)
     * @return
     */
    public String getDescription()
    {
        return myRow.getStringColumn("description");
    }

    /**
     * set the Description of the accessLimit
     *
     * @param desc
     *            The accessLimit Description
     */
    public void setDescription(String desc)
    {
        myRow.setColumn("description", desc);
    }

    
    /**
     * get the IPStart of the accessLimit (database col: iprange_start)
     * @return
     */
    public String getIPStart()
    {
        // Stored and returned as a plain string; no address format is checked here.
        return myRow.getStringColumn("iprange_start");
    }

    /**
     * set the IPStart of the accessLimit
     *
     * @param s
     *            The accessLimit IPStart
     */
    public void setIPStart(String s)
    {
        myRow.setColumn("iprange_start", s);
    }

    
    /**
     * get the IPEnd of the accessLimit (database col: iprange_end)
     * @return
     */
    public String getIPEnd()
    {
        return myRow.getStringColumn("iprange_end");
    }

    /**
     * set the IPEnd of the accessLimit
     *
     * @param s
     *            The accessLimit IPEnd
     */
    public void setIPEnd(String s)
    {
        myRow.setColumn("iprange_end", s);
    }
    
    

 
    /**
     * Writes every column changed through the setters back to this row.
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(myContext, myRow);
    }
    
}
