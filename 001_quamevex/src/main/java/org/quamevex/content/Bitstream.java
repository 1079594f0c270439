package org.quamevex.content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A file of an item. Its row is kept in the table bitstream; its content in
 * the folder <code>&lt;dspace.dir&gt;/assetstore</code>, in a file named by
 * the bitstream's internal id.
 */
public class Bitstream extends DSpaceObject
{
    /** log4j category */
    private static Logger log = Logger.getLogger(Bitstream.class);

    /** The context the bitstream was read in */
    private Context ourContext;

    /** The row of the bitstream */
    private TableRow bitstreamRow;

    Bitstream(Context context, TableRow row)
    {
        ourContext = context;
        bitstreamRow = row;
        // Caching in the constructor lets find() and fromRow() hand back this same object for the
        // id within the context.
        context.cache(this, row.getIntColumn("bitstream_id"));
    }

    /**
     * @return the bitstream with the id, or null
     */
    public static Bitstream find(Context context, int id) throws SQLException
    {
        // The cache is checked first, so repeated finds in one context share one object and its
        // unsaved changes.
        Bitstream fromCache = (Bitstream) context.fromCache(Bitstream.class, id);
        if (fromCache != null)
        {
            return fromCache;
        }
        TableRow row = DatabaseManager.find(context, "bitstream", id);
        return (row == null) ? null : new Bitstream(context, row);
    }

    /** The bitstream of a row, from the cache when it is there */
    static Bitstream fromRow(Context context, TableRow row)
    {
        Bitstream fromCache = (Bitstream) context.fromCache(Bitstream.class,
                row.getIntColumn("bitstream_id"));
        return (fromCache != null) ? fromCache : new Bitstream(context, row);
    }

    /**
     * Store the content of a stream as a new bitstream of unknown format.
     */
    static Bitstream create(Context context, InputStream is) throws IOException,
            SQLException
    {
        // A random UUID without its dashes is 32 hex characters, for example "3f2a...9c01", and
        // names the content file.
        String internalId = UUID.randomUUID().toString().replace("-", "");
        File file = new File(ConfigurationManager.getProperty("dspace.dir"), "assetstore/" + internalId);
        // Creates the assetstore folder on first use; an existing folder is left as it is.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        long size;
        try
        {
            // copyLarge counts in a long, so content over 2 GB gets its true size. The input
            // stream is left open for the caller.
            size = IOUtils.copyLarge(is, out);
        }
        finally
        {
            // Closed even when the copy fails.
            out.close();
        }
        TableRow row = DatabaseManager.create(context, "bitstream");
        row.setColumn("internal_id", internalId);
        row.setColumn("size_bytes", size);
        // The ORDER BY fixes which row is used when several registry rows share this mimetype: the
        // lowest id.
        row.setColumn("bitstream_format_id", DatabaseManager.querySingle(context,
                "SELECT bitstream_format_id FROM bitstreamformatregistry WHERE mimetype=?"
                + " ORDER BY bitstream_format_id", "application/octet-stream")
                .getIntColumn("bitstream_format_id"));
        DatabaseManager.update(context, row);
        log.info(LogManager.getHeader(context, "create_bitstream", "bitstream_id="
                + row.getIntColumn("bitstream_id")));
        // The constructor also puts the new bitstream in the context cache.
        return new Bitstream(context, row);
    }

    public int getType()
    {
        return Constants.BITSTREAM;
    }

    public int getID()
    {
        return bitstreamRow.getIntColumn("bitstream_id");
    }

    /**
     * @return null: bitstreams have no handle
     */
    public String getHandle()
    {
        return null;
    }

    /**
     * @return the number of the bitstream within its item (from 1), or -1
     *         when it has none
     */
    public int getSequenceID()
    {
        return bitstreamRow.getIntColumn("sequence_id");
    }

    void setSequenceID(int sid)
    {
        bitstreamRow.setColumn("sequence_id", sid);
    }

    /**
     * @return the file name of the bitstream, or null
     */
    public String getName()
    {
        return bitstreamRow.getStringColumn("name");
    }

    /**
     * Set the file name; kept by update().
     */
    public void setName(String n)
    {
        bitstreamRow.setColumn("name", n);
    }

    /**
     * @return the size of the content in bytes
     */
    public long getSize()
    {
        return bitstreamRow.getLongColumn("size_bytes");
    }

    /**
     * @return the format of the bitstream
     */
    public BitstreamFormat getFormat() throws SQLException
    {
        return BitstreamFormat.find(ourContext, bitstreamRow.getIntColumn("bitstream_format_id"));
    }

    /**
     * @return the path of the icon of the file, relative to the web context:
     *         <code>/image/mimetype/&lt;extension&gt;.gif</code>, the extension
     *         of the name in lower case, or "unknown" when the name has none
     */
    public String getIcon()
    {
        String name = getName();
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        // The check on name is made before name.length(), so a null name is safe. Examples:
        // "Thesis.PDF" gives "pdf"; "README" and "notes." give "unknown".
        String extension = (dot < 0 || dot == name.length() - 1) ? "unknown"
                : name.substring(dot + 1).toLowerCase();
        return "/image/mimetype/" + extension + ".gif";
    }

    /**
     * Write the changes to the database.
     */
    public void update() throws SQLException
    {
        DatabaseManager.update(ourContext, bitstreamRow);
    }
}
