package org.quamevex.search;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.quamevex.content.Bundle;
import org.quamevex.content.Collection;
import org.quamevex.content.DCDate;
import org.quamevex.content.DCValue;
import org.quamevex.content.Item;
import org.quamevex.content.ItemIterator;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * Keeps the search index, a Lucene index in <code>&lt;dspace.dir&gt;/search</code>
 * with one document per item that is in the archive and not withdrawn.
 * Each document has the fields: every metadata value under its element and
 * under element.qualifier (such as "title", "date", "description.abstract"),
 * all of them under "default", the creators under "author"; "handle",
 * "search.resourcetype" (2, an item), "location" (the tokens
 * m&lt;community id&gt; and l&lt;collection id&gt; of the item's
 * communities, their parents included, and collections) and
 * "containsbundle" ("true" when the item has an ORIGINAL bundle with a
 * bitstream). Run as a program, it builds the index anew from the database.
 */
public class DSIndexer
{
    /** log4j category */
    private static Logger log = Logger.getLogger(DSIndexer.class);

    /**
     * Build the whole index anew.
     */
    public static void main(String[] args) throws Exception
    {
        Context context = new Context();
        try
        {
            int count = createIndex(context);
            System.out.println("DSIndexer: " + count + " items indexed in " + indexPath());
        }
        finally
        {
            // The context is only read here, so it is aborted, not committed. The finally block
            // releases it even when indexing fails.
            context.abort();
        }
    }

    /**
     * Build the whole index anew from the items in the archive that are not
     * withdrawn.
     *
     * @return the number of items indexed
     */
    static synchronized int createIndex(Context context)
            throws SQLException, IOException
    {
        int count = 0;
        // CREATE drops whatever the folder held, so items that no longer qualify leave the index.
        IndexWriter writer = openWriter(IndexWriterConfig.OpenMode.CREATE);
        try
        {
            ItemIterator items = Item.findAll(context);
            while (items.hasNext())
            {
                Item item = items.next();
                // An item without a handle has no key for its document, so it is skipped.
                if (!item.isWithdrawn() && item.getHandle() != null)
                {
                    writer.addDocument(buildDocument(context, item));
                    count++;
                }
            }
        }
        finally
        {
            // Closing commits, so a failure part way through leaves the documents added so far.
            writer.close();
        }
        log.info("index created: " + count + " items");
        return count;
    }

    /**
     * Add an item to the index, or replace its document. An error of the
     * index is logged, not thrown.
     */
    public static synchronized void indexContent(Context context, Item item)
            throws SQLException
    {
        // Without a handle there is nothing to find the document by.
        if (item.getHandle() == null)
        {
            return;
        }
        try
        {
            IndexWriter writer = openWriter(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            try
            {
                // The update deletes every document with this handle and then adds the new one, so
                // indexing an item twice leaves a single document.
                writer.updateDocument(new Term("handle", item.getHandle()), buildDocument(context, item));
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            log.error("Can't index item " + item.getID(), e);
        }
    }

    /**
     * Take an item out of the index. An error of the index is logged, not
     * thrown.
     */
    public static synchronized void unIndexContent(Context context, Item item)
    {
        if (item.getHandle() == null)
        {
            return;
        }
        try
        {
            IndexWriter writer = openWriter(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            try
            {
                // Deleting a handle that is not in the index changes nothing.
                writer.deleteDocuments(new Term("handle", item.getHandle()));
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            log.error("Can't take item " + item.getID() + " out of the index", e);
        }
    }

    /** The folder of the index */
    static String indexPath()
    {
        return ConfigurationManager.getProperty("dspace.dir") + "/search";
    }

    /** The analyzer of the index and of the queries */
    static Analyzer getAnalyzer()
    {
        // Queries have to use the same analyzer, or their terms won't match the indexed ones. The
        // empty stop set means no words are dropped.
        return new CJKAnalyzer(CharArraySet.EMPTY_SET);
    }

    private static IndexWriter openWriter(IndexWriterConfig.OpenMode mode)
            throws IOException
    {
        // A writer is opened and closed on each call. The methods are synchronized because a
        // second writer on the folder can't get Lucene's write lock while the first is open.
        Directory dir = FSDirectory.open(Paths.get(indexPath()));
        return new IndexWriter(dir, new IndexWriterConfig(getAnalyzer()).setOpenMode(mode));
    }

    private static Document buildDocument(Context context, Item item)
            throws SQLException
    {
        Document doc = new Document();
        // A StringField is not tokenized, so the handle matches the whole Term used by
        // updateDocument and deleteDocuments.
        doc.add(new StringField("handle", item.getHandle(), Field.Store.YES));
        doc.add(new StringField("search.resourcetype", String.valueOf(Constants.ITEM), Field.Store.YES));

        StringBuffer location = new StringBuffer();
        for (Object row : DatabaseManager.query(context,
                "SELECT DISTINCT community_id FROM community2item WHERE item_id=? ORDER BY community_id",
                item.getID()).toList())
        {
            // Community 3 and collection 7 give "m3 l7"; the tokens are split on whitespace when
            // indexed.
            location.append("m").append(((TableRow) row).getIntColumn("community_id")).append(" ");
        }
        for (Collection c : item.getCollections())
        {
            location.append("l").append(c.getID()).append(" ");
        }
        // Trimming drops the trailing space. An item in no community and no collection gets an
        // empty location.
        doc.add(new TextField("location", location.toString().trim(), Field.Store.YES));

        boolean hasFile = false;
        for (Bundle b : item.getBundles("ORIGINAL"))
        {
            // One ORIGINAL bundle holding a bitstream is enough to make this true.
            hasFile = hasFile || b.getBitstreams().length > 0;
        }
        // "true" or "false" is indexed for filtering but not stored.
        doc.add(new StringField("containsbundle", String.valueOf(hasFile), Field.Store.NO));

        // Null values are left out here. An unqualified value is indexed only under its element
        // and under "default".
        for (Object o : DatabaseManager.query(context,
                "SELECT f.element, f.qualifier, v.text_value FROM metadatavalue v, metadatafieldregistry f"
                + " WHERE v.item_id=? AND f.metadata_field_id=v.metadata_field_id AND v.text_value IS NOT NULL",
                item.getID()).toList())
        {
            TableRow row = (TableRow) o;
            String value = row.getStringColumn("text_value");
            String qualifier = row.getStringColumn("qualifier");
            doc.add(new TextField(row.getStringColumn("element"), value, Field.Store.NO));
            if (qualifier != null && qualifier.length() > 0)
            {
                // A qualified value is also kept under its element, e.g. an abstract goes under
                // both "description" and "description.abstract".
                doc.add(new TextField(row.getStringColumn("element") + "." + qualifier, value, Field.Store.NO));
            }
            doc.add(new TextField("default", value, Field.Store.NO));
        }

        DCValue[] authors = item.getDC("creator", Item.ANY, Item.ANY);
        for (DCValue a : authors)
        {
            doc.add(new TextField("author", a.value, Field.Store.NO));
        }
        // Every author is searchable, but only the first is stored for display.
        if (authors.length > 0)
        {
            doc.add(new StoredField("author", authors[0].value));
        }
        DCValue[] dates = item.getDC("date", null, Item.ANY);
        if (dates.length > 0)
        {
            doc.add(new StoredField("date", dates[0].value));
            int year = new DCDate(dates[0].value).getYear();
            // The year is stored only when it is above 0.
            if (year > 0)
            {
                doc.add(new StoredField("date.year", String.valueOf(year)));
            }
        }
        DCValue[] abstracts = item.getDC("description", "abstract", Item.ANY);
        // "summary" is always stored, as an empty string when the item has no abstract.
        doc.add(new StoredField("summary", (abstracts.length > 0) ? abstracts[0].value : ""));
        return doc;
    }
}
