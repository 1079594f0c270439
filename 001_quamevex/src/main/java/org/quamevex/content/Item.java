package org.quamevex.content;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.browse.Browse;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.EPerson;
import org.quamevex.handle.HandleManager;
import org.quamevex.search.DSIndexer;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * An item: a work with its metadata and files. Kept in the table item; its
 * metadata in metadatavalue, its bundles through item2bundle, its
 * collections through collection2item and its communities through
 * community2item. An item is in the archive once the workflow has installed
 * it.
 */
public class Item extends DSpaceObject
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Item.class);

    /** Wildcard for the qualifier or language of a metadata read */
    public static final String ANY = "*";

    /** The context the item was read in */
    private Context ourContext;

    /** The row of the item */
    private TableRow itemRow;

    /** The metadata values of the item, read with the item */
    private List<DCValue> metadata = new ArrayList<DCValue>();

    /** The handle, once known */
    private String handle;

    /** The collection a user asked to move the item to, or 0 */
    private int changeCollection;

    /** The text a search shows for the item */
    private String summaryText;

    /**
     * All metadata is read once here, in field, place and id order. getMetadata keeps that order
     * and never queries again.
     */
    Item(Context context, TableRow row) throws SQLException
    {
        ourContext = context;
        itemRow = row;
        TableRowIterator tri = DatabaseManager.query(context,
                "SELECT s.short_id, f.element, f.qualifier, v.text_value, v.text_lang"
                + " FROM metadatavalue v, metadatafieldregistry f, metadataschemaregistry s"
                + " WHERE v.item_id=? AND f.metadata_field_id=v.metadata_field_id"
                + " AND s.metadata_schema_id=f.metadata_schema_id"
                + " ORDER BY f.metadata_field_id, v.place, v.metadata_value_id", getID());
        while (tri.hasNext())
        {
            TableRow value = tri.next();
            metadata.add(dcValue(value.getStringColumn("short_id"), value.getStringColumn("element"),
                    value.getStringColumn("qualifier"), value.getStringColumn("text_lang"),
                    value.getStringColumn("text_value")));
        }
        // The item is cached only after its metadata is loaded, so a cached item is always
        // complete.
        context.cache(this, getID());
    }

    /**
     * @return the item with the id, or null
     */
    public static Item find(Context context, int id) throws SQLException
    {
        Item fromCache = (Item) context.fromCache(Item.class, id);
        if (fromCache != null)
        {
            return fromCache;
        }
        TableRow row = DatabaseManager.find(context, "item", id);
        return (row == null) ? null : new Item(context, row);
    }

    /** The item of a row, from the cache when it is there */
    static Item fromRow(Context context, TableRow row) throws SQLException
    {
        // The cached object is preferred over the row, so unsaved changes are not lost behind a
        // second copy.
        Item fromCache = (Item) context.fromCache(Item.class, row.getIntColumn("item_id"));
        return (fromCache != null) ? fromCache : new Item(context, row);
    }

    /** A new item, not in the archive, submitted by the current user */
    static Item create(Context context) throws SQLException
    {
        TableRow row = DatabaseManager.create(context, "item");
        // submitter_id stays unset when no user is logged in. getSubmitter then finds no e-person.
        if (context.getCurrentUser() != null)
        {
            row.setColumn("submitter_id", context.getCurrentUser().getID());
        }
        row.setColumn("last_modified", new Date());
        // The row is written before the object is built, so its id and last_modified are already
        // stored.
        DatabaseManager.update(context, row);
        log.info(LogManager.getHeader(context, "create_item", "item_id=" + row.getIntColumn("item_id")));
        return new Item(context, row);
    }

    /**
     * @return the item with the handle, or null when the handle names no item
     */
    public static Item findByHandle(Context context, String handle)
            throws SQLException
    {
        DSpaceObject dso = HandleManager.resolveToObject(context, handle);
        return (dso instanceof Item) ? (Item) dso : null;
    }

    /**
     * @return all items in the archive, withdrawn ones included
     */
    public static ItemIterator findAll(Context context) throws SQLException
    {
        return new ItemIterator(context, DatabaseManager.queryTable(context, "item",
                "SELECT * FROM item WHERE in_archive=1 ORDER BY item_id"));
    }

    /**
     * Find the items of the archive that duplicate an item: the same titles
     * (any qualifier), the same authors (dc.creator) and the same date
     * (dc.date), compared without case and surrounding spaces. A value given
     * as "a;b" stands for the values a and b.
     *
     * @param item
     *            the item itself, left out of the result; may be null
     * @return the duplicates (Item); none when no title is given
     */
    public static ArrayList findDuplicate(Context context, Item item,
            String title, String author, String date) throws SQLException
    {
        // A null item becomes -1, which stands for "leave no item out".
        return findDuplicate(context, (item == null) ? -1 : item.getID(), title, author, date);
    }

    /**
     * Find the items of the archive that duplicate an item, as
     * {@link #findDuplicate(Context, Item, String, String, String)}.
     *
     * @param context
     *            the context, or null to read in a context of its own
     * @param itemId
     *            the id of the item itself, left out of the result; may be
     *            empty
     */
    public static ArrayList findDuplicate(Context context, String itemId,
            String title, String author, String date) throws SQLException
    {
        int id;
        try
        {
            // A null, empty or non-numeric itemId throws here and falls back to -1.
            id = Integer.parseInt(itemId.trim());
        }
        catch (RuntimeException e)
        {
            id = -1;
        }
        if (context != null)
        {
            return findDuplicate(context, id, title, author, date);
        }
        // This context is only read from and is always aborted, so nothing done in it is
        // committed.
        Context own = new Context();
        try
        {
            ArrayList duplicates = findDuplicate(own, id, title, author, date);
            // Handles are read lazily through the context, so they must be read before abort().
            // Otherwise getHandle on a returned item would use a closed context.
            for (Object duplicate : duplicates)
            {
                // read the handles before the context closes
                ((Item) duplicate).getHandle();
            }
            return duplicates;
        }
        finally
        {
            own.abort();
        }
    }

    private static ArrayList findDuplicate(Context context, int itemId,
            String title, String author, String date) throws SQLException
    {
        ArrayList duplicates = new ArrayList();
        Set<String> titles = split(title);
        // Without a title no query runs, and the result is empty.
        if (titles.isEmpty())
        {
            return duplicates;
        }
        // The query narrows the candidates on any one of the titles, whichever the set yields
        // first. A duplicate must hold every title anyway. LOWER(TRIM()) mirrors the normalising
        // done by split, so the same spellings meet.
        List rows = DatabaseManager.queryTable(context, "item",
                "SELECT DISTINCT i.* FROM item i, metadatavalue v, metadatafieldregistry f,"
                + " metadataschemaregistry s WHERE i.in_archive=1 AND i.item_id<>?"
                + " AND v.item_id=i.item_id AND f.metadata_field_id=v.metadata_field_id"
                + " AND s.metadata_schema_id=f.metadata_schema_id AND s.short_id='dc'"
                + " AND f.element='title' AND LOWER(TRIM(v.text_value))=? ORDER BY i.item_id",
                itemId, titles.iterator().next()).toList();
        for (Object row : rows)
        {
            Item candidate = fromRow(context, (TableRow) row);
            // The comparison is on sets, so order and repeats do not matter. For example, "A; b"
            // equals the values "b" and "a". Only unqualified dc.creator and dc.date are compared.
            // An empty author therefore matches only items with no unqualified creator.
            if (titles.equals(values(candidate.getMetadata("dc", "title", ANY, ANY)))
                    && split(author).equals(values(candidate.getMetadata("dc", "creator", null, ANY)))
                    && split(date).equals(values(candidate.getMetadata("dc", "date", null, ANY))))
            {
                duplicates.add(candidate);
            }
        }
        return duplicates;
    }

    /** The values of "a;b", trimmed and in lower case, empty ones left out */
    private static Set<String> split(String joined)
    {
        Set<String> set = new HashSet<String>();
        // Null gives an empty set. "a;;B " gives {a, b}.
        for (String s : (joined == null) ? new String[0] : joined.split(";"))
        {
            if (s.trim().length() > 0)
            {
                set.add(s.trim().toLowerCase());
            }
        }
        return set;
    }

    /** The texts of metadata values, trimmed and in lower case */
    private static Set<String> values(DCValue[] dcvs)
    {
        Set<String> set = new HashSet<String>();
        for (DCValue dcv : dcvs)
        {
            // Stored values are split on ";" as well, so a stored "a;b" counts as two values.
            set.addAll(split(dcv.value));
        }
        return set;
    }

    public int getType()
    {
        return Constants.ITEM;
    }

    public int getID()
    {
        return itemRow.getIntColumn("item_id");
    }

    /**
     * @return the handle of the item, or null while it has none
     */
    public String getHandle()
    {
        // The handle is read lazily and kept. On an error it stays null, so the next call tries
        // again.
        if (handle == null)
        {
            try
            {
                handle = HandleManager.findHandle(ourContext, this);
            }
            catch (SQLException e)
            {
                log.error("Can't read the handle of item " + getID(), e);
            }
        }
        return handle;
    }

    /**
     * Get Dublin Core values, as getMetadata("dc", ...).
     */
    public DCValue[] getDC(String element, String qualifier, String lang)
    {
        return getMetadata("dc", element, qualifier, lang);
    }

    /**
     * Get metadata values of the item.
     *
     * @param schema
     *            short name of the schema, such as "dc"
     * @param element
     *            the element; "" matches no value
     * @param qualifier
     *            the qualifier, ANY ("*") for any, null for the unqualified
     *            values only
     * @param lang
     *            the language, ANY ("*") for any, null for the values without
     *            a language only
     * @return the matching values, in field and entry order
     */
    public DCValue[] getMetadata(String schema, String element,
            String qualifier, String lang)
    {
        List<DCValue> values = new ArrayList<DCValue>();
        for (DCValue dcv : metadata)
        {
            // The stored schema and element are never null, so equals is called on them. A null or
            // "" argument matches unqualified or language-less values alike.
            if (dcv.schema.equals(schema) && dcv.element.equals(element)
                    && (ANY.equals(qualifier) || same(qualifier, dcv.qualifier))
                    && (ANY.equals(lang) || same(lang, dcv.language)))
            {
                values.add(dcv);
            }
        }
        return values.toArray(new DCValue[values.size()]);
    }

    /** Equal, with null and "" taken as the same */
    private static boolean same(String a, String b)
    {
        return ((a == null) ? "" : a).equals((b == null) ? "" : b);
    }

    /**
     * Add a metadata value, written to the database at once. A field the
     * schema does not have yet is registered.
     *
     * @param qualifier
     *            the qualifier, or null or "" for none
     */
    public void addMetadata(String schema, String element, String qualifier,
            String lang, String value) throws SQLException
    {
        int schemaId = MetadataSchema.find(ourContext, schema).getSchemaID();
        MetadataField field = MetadataField.findByElement(ourContext, schemaId, element, qualifier);
        if (field == null)
        {
            field = MetadataField.create(ourContext, schemaId, element, qualifier);
        }
        // The place is one past the count of values already in this field in any language, so the
        // new value goes last. For example, with two values present the new one gets place 3.
        int place = getMetadata(schema, element, (qualifier == null) ? "" : qualifier, ANY).length + 1;
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO metadatavalue (item_id, metadata_field_id, text_value, text_lang, place)"
                + " VALUES (?,?,?,?,?)", getID(), field.getFieldID(), value, lang, place);
        // The in-memory list is kept in step with the row, so later reads see the value without
        // re-reading the item.
        metadata.add(dcValue(schema, element, qualifier, lang, value));
    }

    /**
     * Remove metadata values of the item, written to the database at once.
     * The values are chosen as in getMetadata.
     */
    public void clearMetadata(String schema, String element, String qualifier,
            String lang) throws SQLException
    {
        // getMetadata returns a fresh array, so removing from metadata inside this loop is
        // allowed.
        for (DCValue dcv : getMetadata(schema, element, qualifier, lang))
        {
            int schemaId = MetadataSchema.find(ourContext, schema).getSchemaID();
            MetadataField field = MetadataField.findByElement(ourContext, schemaId, dcv.element, dcv.qualifier);
            // <=> is MySQL's null-safe equality, so rows with a null text or language match too.
            // All rows with the same field, text and language go at once, so repeated equal values
            // are removed together.
            DatabaseManager.updateQuery(ourContext,
                    "DELETE FROM metadatavalue WHERE item_id=? AND metadata_field_id=?"
                    + " AND text_value<=>? AND text_lang<=>?", getID(), field.getFieldID(), dcv.value, dcv.language);
            metadata.remove(dcv);
        }
    }

    private static DCValue dcValue(String schema, String element,
            String qualifier, String lang, String value)
    {
        DCValue dcv = new DCValue();
        dcv.schema = schema;
        dcv.element = element;
        // An empty qualifier is stored as null, so an unqualified value has one form in memory.
        dcv.qualifier = (qualifier == null || qualifier.length() == 0) ? null : qualifier;
        dcv.language = lang;
        dcv.value = value;
        return dcv;
    }

    /**
     * @return the bundles of the item
     */
    public Bundle[] getBundles() throws SQLException
    {
        List rows = DatabaseManager.queryTable(ourContext, "bundle",
                "SELECT bundle.* FROM bundle, item2bundle WHERE item2bundle.bundle_id=bundle.bundle_id"
                + " AND item2bundle.item_id=? ORDER BY bundle.bundle_id", getID()).toList();
        Bundle[] bundles = new Bundle[rows.size()];
        for (int i = 0; i < bundles.length; i++)
        {
            bundles[i] = Bundle.fromRow(ourContext, (TableRow) rows.get(i));
        }
        return bundles;
    }

    /**
     * @return the bundles of the item with the name, such as "ORIGINAL"
     */
    public Bundle[] getBundles(String name) throws SQLException
    {
        List<Bundle> named = new ArrayList<Bundle>();
        for (Bundle b : getBundles())
        {
            // name must not be null.
            if (name.equals(b.getName()))
            {
                named.add(b);
            }
        }
        return named.toArray(new Bundle[named.size()]);
    }

    /**
     * Create a bundle in the item.
     *
     * @param name
     *            the name of the bundle, such as "ORIGINAL"
     * @return the new bundle
     */
    public Bundle createBundle(String name) throws SQLException
    {
        Bundle b = Bundle.create(ourContext, name);
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO item2bundle (item_id, bundle_id) VALUES (?,?)", getID(), b.getID());
        return b;
    }

    /**
     * @return the collections the item is in, the first mapped first
     */
    public Collection[] getCollections() throws SQLException
    {
        return Collection.fromRows(ourContext, DatabaseManager.queryTable(ourContext, "collection",
                "SELECT collection.* FROM collection, collection2item"
                + " WHERE collection2item.collection_id=collection.collection_id"
                + " AND collection2item.item_id=? ORDER BY collection2item.id", getID()).toList());
    }

    /**
     * @return the collection the item was submitted to, or null
     */
    public Collection getOwningCollection() throws SQLException
    {
        return Collection.find(ourContext, itemRow.getIntColumn("owning_collection"));
    }

    /**
     * Set the owning collection; kept by update().
     */
    public void setOwningCollection(Collection c)
    {
        itemRow.setColumn("owning_collection", c.getID());
    }

    /**
     * Mark the item as in the archive or not; kept by update().
     */
    public void setArchived(boolean isArchived)
    {
        itemRow.setColumn("in_archive", isArchived ? 1 : 0);
    }

    /**
     * @return the e-person who submitted the item, or null
     */
    public EPerson getSubmitter() throws SQLException
    {
        return EPerson.find(ourContext, itemRow.getIntColumn("submitter_id"));
    }

    /**
     * @return true if the item is withdrawn
     */
    public boolean isWithdrawn()
    {
        return itemRow.getBooleanColumn("withdrawn");
    }

    /**
     * Withdraw the item: it stays in the archive, marked withdrawn.
     */
    public void withdraw() throws SQLException
    {
        itemRow.setColumn("withdrawn", 1);
        update();
        log.info(LogManager.getHeader(ourContext, "withdraw_item", "item_id=" + getID()));
    }

    /**
     * Take back the withdrawal of the item.
     */
    public void reinstate() throws SQLException
    {
        itemRow.setColumn("withdrawn", 0);
        update();
        log.info(LogManager.getHeader(ourContext, "reinstate_item", "item_id=" + getID()));
    }

    /**
     * Note the collection a user asked to move the item to (shown with the
     * item; not written to the database).
     */
    public void setChangeCollection(int collectionId)
    {
        changeCollection = collectionId;
    }

    /**
     * @return the collection a user asked to move the item to, or 0
     */
    public int getChangeCollection()
    {
        return changeCollection;
    }

    /**
     * Put the item into a collection, which becomes its owning collection;
     * its communities follow.
     *
     * @param collectionId
     *            the id of the collection
     * @param removeOld
     *            true to take the item out of its other collections and
     *            communities (a move), false to keep them
     */
    public void updateCollection(String collectionId, boolean removeOld)
            throws SQLException, AuthorizeException
    {
        // collectionId must hold a number, or parseInt throws before anything changes. The old
        // mappings are dropped before addItem, so the new mapping survives a move.
        Collection collection = Collection.find(ourContext, Integer.parseInt(collectionId.trim()));
        if (removeOld)
        {
            leaveCollections();
        }
        collection.addItem(this);
        setOwningCollection(collection);
        update();
    }

    /**
     * Take the item out of all its collections and communities; the item
     * itself stays.
     */
    public void leaveCollections() throws SQLException
    {
        // owning_collection is not touched here. updateCollection sets it afterwards.
        DatabaseManager.updateQuery(ourContext, "DELETE FROM collection2item WHERE item_id=?", getID());
        DatabaseManager.updateQuery(ourContext, "DELETE FROM community2item WHERE item_id=?", getID());
    }

    /**
     * Set the text a search shows for the item.
     */
    public void setSummaryText(String text)
    {
        summaryText = text;
    }

    /**
     * Write the changes of the item row to the database, and bring the
     * browse and search indexes up to date: an item in the archive and not
     * withdrawn is (re)indexed, any other taken out.
     */
    public void update() throws SQLException
    {
        // Every update moves last_modified to now, even when only the index state changes.
        itemRow.setColumn("last_modified", new Date());
        DatabaseManager.update(ourContext, itemRow);
        // The indexes follow the row state on every call. Withdrawing or un-archiving an item and
        // then calling update takes it out of browse and search.
        if (itemRow.getBooleanColumn("in_archive") && !isWithdrawn())
        {
            Browse.itemAdded(ourContext, this);
            DSIndexer.indexContent(ourContext, this);
        }
        else
        {
            Browse.itemRemoved(ourContext, getID());
            DSIndexer.unIndexContent(ourContext, this);
        }
    }

    /**
     * Delete the item with its metadata, bundles, mappings and handle; its
     * bitstreams are marked deleted.
     */
    void delete() throws SQLException
    {
        // The order matters. Bitstreams are marked while the bundle2bitstream links still exist,
        // and the bundle links and bundles go while item2bundle can still find them. The item row
        // goes last.
        String[] statements = {
                "UPDATE bitstream SET deleted=1 WHERE bitstream_id IN (SELECT bb.bitstream_id"
                + " FROM bundle2bitstream bb, item2bundle ib WHERE bb.bundle_id=ib.bundle_id AND ib.item_id=?)",
                "DELETE FROM bundle2bitstream WHERE bundle_id IN (SELECT bundle_id FROM item2bundle WHERE item_id=?)",
                "DELETE FROM bundle WHERE bundle_id IN (SELECT bundle_id FROM item2bundle WHERE item_id=?)",
                "DELETE FROM item2bundle WHERE item_id=?",
                "DELETE FROM metadatavalue WHERE item_id=?",
                "DELETE FROM collection2item WHERE item_id=?",
                "DELETE FROM community2item WHERE item_id=?",
                "DELETE FROM item WHERE item_id=?" };
        for (String sql : statements)
        {
            DatabaseManager.updateQuery(ourContext, sql, getID());
        }
        // The handle row is keyed by type and id, so it needs its own parameters.
        DatabaseManager.updateQuery(ourContext,
                "DELETE FROM handle WHERE resource_type_id=? AND resource_id=?", getType(), getID());
        // The item is dropped from the cache, so find in this context no longer returns the
        // deleted object.
        ourContext.removeCached(this, getID());
        log.info(LogManager.getHeader(ourContext, "delete_item", "item_id=" + getID()));
    }
}
