/*
 * Wraps one row of the eperson table as a repository person, holding the context it was read in
 * and that row. Each static finder returns the object already cached in the context for that id
 * when there is one, and otherwise builds one from the row; the constructor registers it in that
 * cache. Setters change only the in-memory row, and nothing reaches the database until update() is
 * called. Passwords are kept only as a hex SHA-256 digest, which checkPassword recomputes and
 * compares.
 */
package org.quamevex.eperson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;

import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A person known to the repository: a user that may log in, a submitter, an
 * author. Kept in the table eperson.
 */
public class EPerson extends DSpaceObject
{
    /** Sort by id */
    public static final int ID = 0;

    /** Sort by e-mail address */
    public static final int EMAIL = 1;

    /** Type of e-person objects */
    public static final int TYPE = 7;

    /** The context the e-person was read in */
    private Context myContext;

    /** The row of the e-person */
    private TableRow myRow;

    /**
     * Caching under eperson_id here means any later find or fromRow for this id in the same
     * context returns this very object, including one just made by create.
     */
    EPerson(Context context, TableRow row)
    {
        myContext = context;
        myRow = row;
        context.cache(this, row.getIntColumn("eperson_id"));
    }

    /**
     * @return the e-person with the id, or null
     */
    public static EPerson find(Context context, int id) throws SQLException
    {
        // Checking the cache first keeps one object per id per context, so unsaved setter changes
        // stay visible to later lookups.
        EPerson cached = (EPerson) context.fromCache(EPerson.class, id);
        if (cached != null)
        {
            return cached;
        }
        TableRow row = DatabaseManager.find(context, "eperson", id);
        return (row == null) ? null : new EPerson(context, row);
    }

    /**
     * @return the e-person with the e-mail address (case ignored), or null
     */
    public static EPerson findByEmail(Context context, String email)
            throws SQLException
    {
        // A null address returns null at once instead of failing in toLowerCase.
        if (email == null)
        {
            return null;
        }
        return fromRow(context, DatabaseManager.querySingle(context,
                "SELECT * FROM eperson WHERE LOWER(email)=?", email.toLowerCase().trim()));
    }

    /**
     * @return the e-person with the net id, or null
     */
    public static EPerson findByNetid(Context context, String netid)
            throws SQLException
    {
        if (netid == null)
        {
            return null;
        }
        return fromRow(context, DatabaseManager.querySingle(context,
                "SELECT * FROM eperson WHERE netid=?", netid));
    }

    /**
     * @param sortField
     *            ID or EMAIL
     * @return all e-people
     */
    public static EPerson[] findAll(Context context, int sortField)
            throws SQLException
    {
        // Any sortField other than EMAIL sorts by id; only one of these two fixed column names is
        // ever placed into the SQL.
        String order = (sortField == EMAIL) ? "email" : "eperson_id";
        List rows = DatabaseManager.queryTable(context, "eperson",
                "SELECT * FROM eperson ORDER BY " + order).toList();
        EPerson[] people = new EPerson[rows.size()];
        for (int i = 0; i < people.length; i++)
        {
            TableRow row = (TableRow) rows.get(i);
            people[i] = fromRow(context, row);
        }
        return people;
    }

    /**
     * Create a new e-person.
     */
    public static EPerson create(Context context) throws SQLException
    {
        // The new row is cached by the constructor; its columns are filled with the setters and
        // saved only by update().
        return new EPerson(context, DatabaseManager.create(context, "eperson"));
    }

    private static EPerson fromRow(Context context, TableRow row)
    {
        if (row == null)
        {
            return null;
        }
        // Even when the row was just read, a cached object wins, so the fresh row is dropped and
        // unsaved changes on the cached object survive.
        EPerson cached = (EPerson) context.fromCache(EPerson.class,
                row.getIntColumn("eperson_id"));
        return (cached != null) ? cached : new EPerson(context, row);
    }

    public int getType()
    {
        return TYPE;
    }

    public int getID()
    {
        return myRow.getIntColumn("eperson_id");
    }

    public String getHandle()
    {
        return null;
    }

    public String getEmail()
    {
        return myRow.getStringColumn("email");
    }

    public void setEmail(String s)
    {
        // Stored lowercased so that the lowercase comparison in findByEmail matches it.
        myRow.setColumn("email", (s == null) ? null : s.toLowerCase());
    }

    public String getNetid()
    {
        return myRow.getStringColumn("netid");
    }

    public void setNetid(String s)
    {
        myRow.setColumn("netid", s);
    }

    public String getFirstName()
    {
        return myRow.getStringColumn("firstname");
    }

    public void setFirstName(String s)
    {
        myRow.setColumn("firstname", s);
    }

    public String getLastName()
    {
        return myRow.getStringColumn("lastname");
    }

    public void setLastName(String s)
    {
        myRow.setColumn("lastname", s);
    }

    /**
     * @return "first last", or the e-mail address when no name is set
     */
    public String getFullName()
    {
        String first = getFirstName();
        String last = getLastName();
        if (first == null && last == null)
        {
            return getEmail();
        }
        // Traced: "Ann" and null give "Ann " (trailing space kept), null and "Lee" give "Lee",
        // "Ann" and "Lee" give "Ann Lee".
        return ((first == null) ? "" : first + " ") + ((last == null) ? "" : last);
    }

    public boolean canLogIn()
    {
        return myRow.getBooleanColumn("can_log_in");
    }

    public void setCanLogIn(boolean login)
    {
        // Flags are written as 1 or 0 and read back with getBooleanColumn.
        myRow.setColumn("can_log_in", login ? 1 : 0);
    }

    public boolean getRequireCertificate()
    {
        return myRow.getBooleanColumn("require_certificate");
    }

    public void setRequireCertificate(boolean isrequired)
    {
        myRow.setColumn("require_certificate", isrequired ? 1 : 0);
    }

    public void setSelfRegistered(boolean sr)
    {
        myRow.setColumn("self_registered", sr ? 1 : 0);
    }

    public void setAuthMethod(String method)
    {
        myRow.setColumn("auth_method", method);
    }

    public String getDept()
    {
        return myRow.getStringColumn("dept");
    }

    public void setDept(String dept)
    {
        myRow.setColumn("dept", dept);
    }

    public int getCommunityID()
    {
        return myRow.getIntColumn("community_id");
    }

    public void setCommunityID(int id)
    {
        myRow.setColumn("community_id", id);
    }

    /**
     * Set the password; only its digest is kept.
     */
    public void setPassword(String s)
    {
        // The argument must not be null, since digest calls getBytes on it.
        myRow.setColumn("password", digest(s));
    }

    /**
     * @return true if the password is the one set
     */
    public boolean checkPassword(String attempt)
    {
        String stored = myRow.getStringColumn("password");
        // A null stored digest or a null attempt returns false before digest is reached, so
        // neither can raise an exception here.
        return stored != null && attempt != null && stored.equals(digest(attempt));
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException
    {
        // The only method that writes the row's changes to the database.
        DatabaseManager.update(myContext, myRow);
    }

    /** SHA-256 digest of a text, in hex */
    private static String digest(String s)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (byte b : hash)
            {
                // Each byte becomes exactly two lowercase hex digits, a negative byte such as -1
                // giving "ff", so the 32-byte hash is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must support SHA-256 and UTF-8, so these checked exceptions are
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object other)
    {
        // Equality rests on the id alone, so two objects for the same row from different contexts
        // are equal.
        return other instanceof EPerson && ((EPerson) other).getID() == getID();
    }

    public int hashCode()
    {
        // Uses the id, matching equals.
        return getID();
    }
}
