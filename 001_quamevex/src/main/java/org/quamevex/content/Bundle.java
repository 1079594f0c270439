package org.quamevex.content;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A named set of bitstreams of an item, such as "ORIGINAL" (the files as
 * submitted) or "TEXT" (text drawn from them). Kept in the table bundle,
 * linked to its item by item2bundle and to its bitstreams by
 * bundle2bitstream.
 */
public class Bundle extends DSpaceObject
{
    /** The context the bundle was read in */
    private Context ourContext;

    /** The row of the bundle */
    private TableRow bundleRow;

    Bundle(Context context, TableRow row)
    {
        ourContext = context;
        bundleRow = row;
        // Cached so that fromRow() reuses this object for the same id within the context.
        context.cache(this, row.getIntColumn("bundle_id"));
    }

    /** The bundle of a row, from the cache when it is there */
    static Bundle fromRow(Context context, TableRow row)
    {
        Bundle fromCache = (Bundle) context.fromCache(Bundle.class, row.getIntColumn("bundle_id"));
        return (fromCache != null) ? fromCache : new Bundle(context, row);
    }

    /** A new bundle with the name */
    static Bundle create(Context context, String name) throws SQLException
    {
        TableRow row = DatabaseManager.create(context, "bundle");
        row.setColumn("name", name);
        DatabaseManager.update(context, row);
        return new Bundle(context, row);
    }

    public int getType()
    {
        return Constants.BUNDLE;
    }

    public int getID()
    {
        return bundleRow.getIntColumn("bundle_id");
    }

    /**
     * @return null: bundles have no handle
     */
    public String getHandle()
    {
        return null;
    }

    /**
     * @return the name of the bundle, such as "ORIGINAL"
     */
    public String getName()
    {
        return bundleRow.getStringColumn("name");
    }

    /**
     * @return the bitstreams of the bundle, in the order they were added
     */
    public Bitstream[] getBitstreams() throws SQLException
    {
        // Ordered by the link row's id, so as long as link ids grow, the bitstreams come back in
        // the order they were linked.
        List rows = DatabaseManager.queryTable(ourContext, "bitstream",
                "SELECT bitstream.* FROM bitstream, bundle2bitstream"
                + " WHERE bundle2bitstream.bitstream_id=bitstream.bitstream_id"
                + " AND bundle2bitstream.bundle_id=? ORDER BY bundle2bitstream.id", getID())
                .toList();
        Bitstream[] bitstreams = new Bitstream[rows.size()];
        for (int i = 0; i < bitstreams.length; i++)
        {
            bitstreams[i] = Bitstream.fromRow(ourContext, (TableRow) rows.get(i));
        }
        return bitstreams;
    }

    /**
     * Store a file as a new bitstream of this bundle. It gets the next
     * sequence id among the bitstreams of the bundle's item.
     *
     * @param is
     *            the content of the file
     * @return the new bitstream
     */
    public Bitstream createBitstream(InputStream is) throws IOException,
            SQLException
    {
        Bitstream b = Bitstream.create(ourContext, is);
        // The MAX covers every bundle of the bundle's item, not only this bundle. The new
        // bitstream is not linked yet, so it is not counted.
        TableRow last = DatabaseManager.querySingle(ourContext,
                "SELECT MAX(b.sequence_id) AS seq FROM item2bundle i1, item2bundle i2,"
                + " bundle2bitstream bb, bitstream b WHERE i1.bundle_id=? AND i2.item_id=i1.item_id"
                + " AND bb.bundle_id=i2.bundle_id AND b.bitstream_id=bb.bitstream_id", getID());
        // Math.max turns an empty or -1 result into 0. Examples: an item holding sequence ids 1, 2
        // and 3 gets 4; an item with no bitstreams, or a bundle in no item, gets 1.
        b.setSequenceID(Math.max(last.getIntColumn("seq"), 0) + 1);
        b.update();
        // Linked only after the sequence id is written, which keeps the new bitstream out of its
        // own MAX.
        DatabaseManager.updateQuery(ourContext,
                "INSERT INTO bundle2bitstream (bundle_id, bitstream_id) VALUES (?,?)",
                getID(), b.getID());
        return b;
    }
}
