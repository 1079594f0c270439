package org.quamevex.app.mediafilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * Draws the text out of the PDF files of the items: for each file
 * <code>&lt;name&gt;.pdf</code> (any case) in an item's ORIGINAL bundle that
 * has no text yet, the PDFFilter's text becomes the file
 * <code>&lt;name&gt;.pdf.txt</code> in the item's TEXT bundle. Run as
 * <code>dsrun org.quamevex.app.mediafilter.MediaFilterManager</code>; the
 * job queue starts it with no options.
 */
public class MediaFilterManager
{
    /** log4j category */
    private static Logger log = Logger.getLogger(MediaFilterManager.class);

    /** The bundle of the texts drawn out */
    static final String TEXT_BUNDLE = "TEXT";

    /**
     * Filter every item of the archive and commit.
     */
    public static void main(String[] argv) throws Exception
    {
        Context c = new Context();
        try
        {
            // Authorization checks are off for the whole run.
            c.setIgnoreAuthorization(true);
            int count = 0;
            ItemIterator items = Item.findAll(c);
            while (items.hasNext())
            {
                count += filterItem(c, items.next());
            }
            // The commit comes only after every item, so an exception in any item leaves none of
            // the texts committed.
            c.complete();
            System.out.println("MediaFilterManager: " + count + " texts extracted");
        }
        finally
        {
            c.abort();
        }
    }

    /**
     * Draw the text out of the PDF files of one item that have none yet.
     *
     * @return the number of texts added
     */
    static int filterItem(Context c, Item item) throws Exception
    {
        int count = 0;
        // The TEXT bundles are read once per item. When one is created it replaces this array, so
        // later PDFs of the same item go into it.
        Bundle[] texts = item.getBundles(TEXT_BUNDLE);
        for (Bundle original : item.getBundles("ORIGINAL"))
        {
            for (Bitstream b : original.getBitstreams())
            {
                // "Paper.PDF" gives "Paper.PDF.txt". A PDF already having a text of that name in
                // any TEXT bundle is skipped, so a rerun adds no copies.
                String textName = b.getName() + ".txt";
                if (b.getName() == null || !b.getName().toLowerCase().endsWith(".pdf")
                        || hasFile(texts, textName))
                {
                    continue;
                }
                InputStream text = null;
                try
                {
                    InputStream source = new FileInputStream(content(c, b));
                    try
                    {
                        text = new PDFFilter().getDestinationStream(source);
                    }
                    finally
                    {
                        source.close();
                    }
                }
                catch (IOException e)
                {
                    // a file that can't be read is left without text; the others go on
                    log.error("can't read bitstream " + b.getID(), e);
                }
                // There is no text when the file couldn't be read or the filter returned null.
                if (text == null)
                {
                    System.out.println("no text from " + b.getName() + " of item " + item.getID());
                    continue;
                }
                if (texts.length == 0)
                {
                    texts = new Bundle[] { item.createBundle(TEXT_BUNDLE) };
                }
                // New texts always go into the first TEXT bundle.
                Bitstream t = texts[0].createBitstream(text);
                t.setName(textName);
                t.update();
                count++;
                log.info("text of bitstream " + b.getID() + " of item " + item.getID());
                System.out.println("item " + item.getID() + ": " + textName);
            }
        }
        return count;
    }

    private static boolean hasFile(Bundle[] bundles, String name) throws SQLException
    {
        for (Bundle bundle : bundles)
        {
            for (Bitstream b : bundle.getBitstreams())
            {
                if (name.equals(b.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** The file that holds a bitstream's content, in the assetstore */
    private static File content(Context c, Bitstream b) throws SQLException
    {
        // For example, dspace.dir/assetstore/ followed by the bitstream's internal_id column.
        return new File(ConfigurationManager.getProperty("dspace.dir"), "assetstore/"
                + DatabaseManager.find(c, "bitstream", b.getID()).getStringColumn("internal_id"));
    }
}
