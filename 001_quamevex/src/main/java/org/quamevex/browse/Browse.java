package org.quamevex.browse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * The browse indexes: the tables itemsbyauthor (dc.creator, with the
 * preferred names of the author's name authority group: authority_author
 * for Chinese, authority_author_en for English), itemsbydate (the first
 * dc.date), itemsbytype (dc.type) and itemsbytitle (the first dc.title),
 * holding the items that are in the archive and not withdrawn. The sort_*
 * columns hold the value in lower case, trimmed, at most 255 characters.
 */
public class Browse
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Browse.class);

    /** The browse tables */
    static final String[] TABLES = { "itemsbyauthor", "itemsbydate", "itemsbytype", "itemsbytitle" };

    /** The SQL form of a name as the name authority compares it */
    private static String norm(String sql)
    {
        // Both sides of a comparison pass through this. "Smith, J. A." becomes "smith,j.a.", so it
        // matches "smith,j.a." and "SMITH,J. A.".
        return "trim(lower(replace(replace(" + sql + ",', ',','),'. ','.')))";
    }

    /**
     * The items of an author, in the scope's community or collection.
     *
     * @param scope
     *            the author (focus) and the community or collection
     * @param sortByTitle
     *            true to sort by title, false by date (newest first)
     */
    public static BrowseInfo getItemsByAuthor(BrowseScope scope,
            boolean sortByTitle) throws SQLException
    {
        // The focus is matched through sortValue. The match ignores case and outer spaces, but not
        // the comma and dot spacing that norm removes.
        return getItems(scope, "itemsbyauthor", "sort_author", sortByTitle);
    }

    /**
     * The items of a type (dc.type), in the scope's community or collection.
     *
     * @param sortByTitle
     *            true to sort by title, false by date (newest first)
     */
    public static BrowseInfo getItemsByType(BrowseScope scope,
            boolean sortByTitle) throws SQLException
    {
        return getItems(scope, "itemsbytype", "sort_type", sortByTitle);
    }

    private static BrowseInfo getItems(BrowseScope scope, String table,
            String column, boolean sortByTitle) throws SQLException
    {
        List<Object> params = new ArrayList<Object>();
        // The focus must not be null, because sortValue trims it. Parameters are added in the
        // order of their placeholders in the SQL.
        params.add(sortValue(scope.focus));
        // The query starts from itemsbytitle. itemAdded always writes a title row, so every
        // indexed item can appear. The LEFT JOIN keeps items that have no date row.
        String sql = "SELECT t.item_id FROM itemsbytitle t LEFT JOIN itemsbydate d ON d.item_id=t.item_id"
                + " WHERE t.item_id IN (SELECT item_id FROM " + table + " WHERE " + column + "=?)";
        // A community takes precedence. The collection is ignored when both are set.
        if (scope.community != null)
        {
            sql += " AND t.item_id IN (SELECT item_id FROM community2item WHERE community_id=?)";
            params.add(scope.community.getID());
        }
        else if (scope.collection != null)
        {
            sql += " AND t.item_id IN (SELECT item_id FROM collection2item WHERE collection_id=?)";
            params.add(scope.collection.getID());
        }
        // item_id breaks ties, so equal titles or dates keep a fixed order. Where undated items
        // fall under DESC depends on how the database orders NULL.
        sql += sortByTitle ? " ORDER BY t.sort_title, t.item_id" : " ORDER BY d.sort_date DESC, t.item_id";
        List<Item> items = new ArrayList<Item>();
        for (Object row : DatabaseManager.query(scope.context, sql, params.toArray()).toList())
        {
            items.add(Item.find(scope.context, ((TableRow) row).getIntColumn("item_id")));
        }
        return new BrowseInfo(items, 0, items.size(), 0);
    }

    /**
     * Put an item into the browse indexes, replacing its rows.
     */
    public static void itemAdded(Context context, Item item)
            throws SQLException
    {
        int id = item.getID();
        // Old rows are removed first, so calling this again for a changed item does not duplicate
        // its rows.
        itemRemoved(context, id);
        // Each creator value, of any qualifier or language, gets its own row.
        for (DCValue author : item.getDC("creator", Item.ANY, Item.ANY))
        {
            String[] authority = authority(context, author.value);
            DatabaseManager.updateQuery(context, "INSERT INTO itemsbyauthor"
                    + " (item_id, author, sort_author, authority_author, authority_author_en) VALUES (?,?,?,?,?)",
                    id, author.value, sortValue(author.value), authority[0], authority[1]);
        }
        // Only unqualified dates are used, and only the first one. An item with none gets no
        // itemsbydate row.
        DCValue[] dates = item.getDC("date", null, Item.ANY);
        if (dates.length > 0)
        {
            DatabaseManager.updateQuery(context,
                    "INSERT INTO itemsbydate (item_id, date_issued, sort_date) VALUES (?,?,?)",
                    id, dates[0].value, sortValue(dates[0].value));
        }
        for (DCValue type : item.getDC("type", Item.ANY, Item.ANY))
        {
            DatabaseManager.updateQuery(context,
                    "INSERT INTO itemsbytype (item_id, type, sort_type) VALUES (?,?,?)",
                    id, type.value, sortValue(type.value));
        }
        DCValue[] titles = item.getDC("title", null, Item.ANY);
        // A title row is always written, with "" when there is no title.
        String title = (titles.length > 0) ? titles[0].value : "";
        DatabaseManager.updateQuery(context,
                "INSERT INTO itemsbytitle (item_id, title, sort_title) VALUES (?,?,?)",
                id, title, sortValue(title));
    }

    /**
     * Take an item out of the browse indexes.
     */
    public static void itemRemoved(Context context, int itemId)
            throws SQLException
    {
        for (String table : TABLES)
        {
            // The table names come only from the fixed TABLES list.
            DatabaseManager.updateQuery(context, "DELETE FROM " + table + " WHERE item_id=?", itemId);
        }
    }

    /**
     * Bring the preferred names (authority_author, authority_author_en) of
     * itemsbyauthor up to date after a change of the name authority: the
     * rows of the old name, of the new name and of every name of the group
     * get the preferred names of the group their author now belongs to.
     *
     * @param action
     *            "add", "update" or "delete" (logged)
     * @param oldName
     *            the name before the change
     * @param id
     *            the id of the changed name_authority row, -1 for a new one
     * @param newName
     *            the name after the change ("" when deleted)
     * @param nameId
     *            the group (name_id) of the name
     * @param isTop
     *            whether the name is the preferred one of its group (logged)
     * @return the number of itemsbyauthor rows brought up to date
     */
    public static int indexNameAuthorityUpdate(Context context, String action,
            String oldName, int id, String newName, String lang, int nameId,
            boolean isTop) throws SQLException
    {
        // The set removes duplicates, so a name that did not change is updated only once. Null and
        // blank entries are skipped below.
        Set<String> names = new HashSet<String>();
        names.add(oldName);
        names.add(newName);
        for (Object row : DatabaseManager.query(context,
                "SELECT name FROM name_authority WHERE name_id=?", nameId).toList())
        {
            names.add(((TableRow) row).getStringColumn("name"));
        }
        int affected = 0;
        for (String name : names)
        {
            if (name != null && name.trim().length() > 0)
            {
                // The group is looked up after the change, so a name moved to another group gets
                // that group's preferred names. A name in no group gets nulls.
                String[] authority = authority(context, name);
                // norm is applied to both the column and the parameter, so rows written with other
                // case or spacing are updated too.
                affected += DatabaseManager.updateQuery(context,
                        "UPDATE itemsbyauthor SET authority_author=?, authority_author_en=? WHERE "
                        + norm("author") + "=" + norm("?"), authority[0], authority[1], name);
            }
        }
        log.info(LogManager.getHeader(context, "name_authority_" + action, "id=" + id + ",name_id="
                + nameId + ",lang=" + lang + ",top=" + isTop + ",affected=" + affected));
        return affected;
    }

    /**
     * Add a group of names to the name authority (for no e-person), as one
     * group: a name already there is not added again, and when one is, its
     * group takes the new names. The itemsbyauthor rows of the names are
     * brought up to date.
     *
     * @param authorSize
     *            the number of rows of each element to read
     * @param authors
     *            the names: elements String[authorSize][], [r][0] a name and
     *            [r][1] its language
     * @param epersonId
     *            the e-person of the names; "" for none
     * @return 1 when a name was added, else 0
     */
    public static int insertNameAuthority(Context context, int authorSize,
            ArrayList authors, String epersonId) throws SQLException
    {
        // 0 means no group has been found yet. Only name_id values above 0 count as groups.
        int groupId = 0;
        List<String[]> newNames = new ArrayList<String[]>();
        for (Object o : authors)
        {
            String[][] rows = (String[][]) o;
            for (int r = 0; r < authorSize; r++)
            {
                String name = rows[r][0];
                if (name == null || name.trim().length() == 0)
                {
                    continue;
                }
                // A name counts as existing only when it belongs to a group, that is name_id>0.
                TableRow found = DatabaseManager.querySingle(context, "SELECT name_id FROM name_authority WHERE "
                        + norm("name") + "=" + norm("?") + " AND name_id>0", name);
                if (found == null)
                {
                    newNames.add(rows[r]);
                }
                else if (groupId == 0)
                {
                    // The first existing group found wins. Names already in other groups are not
                    // moved.
                    groupId = found.getIntColumn("name_id");
                }
            }
        }
        for (String[] n : newNames)
        {
            TableRow row = DatabaseManager.create(context, "name_authority");
            // With no existing group, the first new row's own id becomes the group. If that row
            // gets id 57, every new name gets name_id 57.
            groupId = (groupId == 0) ? row.getIntColumn("id") : groupId;
            // The name is trimmed, but the language is stored as given.
            row.setColumn("name", n[0].trim());
            row.setColumn("lang", n[1]);
            // null or "" is stored as -1. Any other value must parse as an int, or
            // NumberFormatException is thrown.
            row.setColumn("eperson_id", (epersonId == null || epersonId.length() == 0)
                    ? -1 : Integer.parseInt(epersonId));
            row.setColumn("name_id", groupId);
            DatabaseManager.update(context, row);
        }
        // When nothing was added, nothing is reindexed and 0 is returned.
        if (newNames.isEmpty())
        {
            return 0;
        }
        // The empty old and new names are skipped, so only the group's names are reindexed.
        indexNameAuthorityUpdate(context, "add", "", -1, "", "", groupId, false);
        return 1;
    }

    /**
     * @return the preferred names {Chinese, English} of the name authority
     *         group of a name; null where there is none
     */
    private static String[] authority(Context context, String name)
            throws SQLException
    {
        String[] tops = new String[2];
        // When a name matches several rows, the one with the lowest id decides the group.
        TableRow group = DatabaseManager.querySingle(context, "SELECT name_id FROM name_authority WHERE "
                + norm("name") + "=" + norm("?") + " AND name_id>0 ORDER BY id", name);
        if (group == null)
        {
            return tops;
        }
        for (Object o : DatabaseManager.query(context,
                "SELECT name, lang FROM name_authority WHERE name_id=? AND top='1' ORDER BY id",
                group.getIntColumn("name_id")).toList())
        {
            TableRow row = (TableRow) o;
            String lang = row.getStringColumn("lang");
            // A language starting with "en", such as "en_US" or " EN", fills the English slot.
            // Anything else, including null, fills the Chinese slot. Rows are read by id, and the
            // first row for each slot wins.
            int i = (lang != null && lang.trim().toLowerCase().startsWith("en")) ? 1 : 0;
            if (tops[i] == null)
            {
                tops[i] = row.getStringColumn("name");
            }
        }
        return tops;
    }

    /** A value as the sort_* columns hold it */
    static String sortValue(String value)
    {
        String s = value.trim().toLowerCase();
        // Trimming happens before the cut, so a 300-character value keeps its first 255
        // characters. toLowerCase uses the JVM's default locale.
        return (s.length() > 255) ? s.substring(0, 255) : s;
    }
}
