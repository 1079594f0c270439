package org.quamevex.search;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

/**
 * Searches the index DSIndexer keeps. The query is parsed with Lucene's
 * query syntax, words without a field searching all metadata ("default")
 * and all words being required; hits come by relevance, one page of
 * QueryArgs at a time. A query that does not parse (an empty one too) and
 * a missing index give no hits.
 */
public class DSQuery
{
    /** log4j category */
    private static Logger log = Logger.getLogger(DSQuery.class);

    /**
     * Search the whole repository, with summaries.
     *
     * @param fullTextOnly
     *            true for items with a file only
     */
    public static QueryResults doQuery(Context c, QueryArgs args,
            boolean fullTextOnly) throws IOException
    {
        return doQuery(c, args, null, fullTextOnly, true);
    }

    /**
     * Search within a community or a collection, with summaries.
     *
     * @param scope
     *            the community or collection; null or another object for the
     *            whole repository
     */
    public static QueryResults doQuery(Context c, QueryArgs args,
            DSpaceObject scope, boolean fullTextOnly) throws IOException
    {
        return doQuery(c, args, scope, fullTextOnly, true);
    }

    /**
     * Search the whole repository.
     *
     * @param getSummary
     *            false to leave the summaries out (getSummaryTexts() is null)
     */
    public static QueryResults doQuery(Context c, QueryArgs args,
            boolean fullTextOnly, boolean getSummary) throws IOException
    {
        return doQuery(c, args, null, fullTextOnly, getSummary);
    }

    /**
     * Search within a community or a collection (or the whole repository
     * when the scope is null).
     *
     * @return the hits of the page QueryArgs asks for, with the number of
     *         all hits
     */
    public static QueryResults doQuery(Context c, QueryArgs args,
            DSpaceObject scope, boolean fullTextOnly, boolean getSummary)
            throws IOException
    {
        QueryResults results = new QueryResults();
        results.start = args.getStart();
        results.pageSize = args.getPageSize();
        if (getSummary)
        {
            results.summaryTexts = new ArrayList();
        }

        QueryParser parser = new QueryParser("default", DSIndexer.getAnalyzer());
        // Every word is required, so "a b" parses as +a +b rather than a OR b.
        parser.setDefaultOperator(QueryParser.AND_OPERATOR);
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        try
        {
            // The parsed query is the only scoring clause; the scope and full-text clauses below
            // are FILTER clauses, which narrow the hits without changing relevance.
            query.add(parser.parse(args.getQuery()), BooleanClause.Occur.MUST);
        }
        catch (ParseException e)
        {
            // A query that does not parse returns a hit count of 0 and empty lists rather than an
            // exception.
            log.info(LogManager.getHeader(c, "search_parse_error", "query=" + args.getQuery()));
            return results;
        }
        if (scope instanceof Community)
        {
            // Scope matches one token of the location field: "m" plus the id for a community, "l"
            // plus the id for a collection, e.g. collection 12 gives "l12".
            query.add(new TermQuery(new Term("location", "m" + scope.getID())), BooleanClause.Occur.FILTER);
        }
        else if (scope instanceof Collection)
        {
            query.add(new TermQuery(new Term("location", "l" + scope.getID())), BooleanClause.Occur.FILTER);
        }
        if (fullTextOnly)
        {
            query.add(new TermQuery(new Term("containsbundle", "true")), BooleanClause.Occur.FILTER);
        }

        Directory dir = FSDirectory.open(Paths.get(DSIndexer.indexPath()));
        try
        {
            if (!DirectoryReader.indexExists(dir))
            {
                log.warn("No search index in " + DSIndexer.indexPath());
                return results;
            }
            DirectoryReader reader = DirectoryReader.open(dir);
            try
            {
                IndexSearcher searcher = new IndexSearcher(reader);
                Query q = query.build();
                // The count covers all hits, not only this page, so callers can show the total.
                results.hitCount = searcher.count(q);
                int end = results.start + results.pageSize;
                // Lucene returns only the top n hits, so a page needs start + pageSize of them,
                // e.g. start 20 and size 10 fetch 30 and keep 20 to 29. The max keeps n at least 1
                // when start + pageSize is 0 or less.
                ScoreDoc[] hits = searcher.search(q, Math.max(1, end)).scoreDocs;
                // A start past the last hit gives an empty page while hitCount still holds the
                // total.
                for (int i = results.start; i < hits.length && i < end; i++)
                {
                    addHit(results, searcher.doc(hits[i].doc));
                }
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            dir.close();
        }
        log.info(LogManager.getHeader(c, "search", "query=" + args.getQuery() + ",hits=" + results.hitCount));
        return results;
    }

    private static void addHit(QueryResults results, Document doc)
    {
        results.hitHandles.add(doc.get("handle"));
        // Integer.valueOf throws NumberFormatException when the field is absent or not a number,
        // so every indexed document needs it.
        results.hitTypes.add(Integer.valueOf(doc.get("search.resourcetype")));
        results.locations.add(doc.get("location"));
        if (results.summaryTexts != null)
        {
            // Document.get gives null when the document has no stored summary.
            results.summaryTexts.add(doc.get("summary"));
        }
        Hashtable metadata = new Hashtable();
        for (String key : new String[] { "author", "date", "date.year" })
        {
            // Hashtable rejects null values, so absent fields are left out rather than stored as
            // null.
            if (doc.get(key) != null)
            {
                metadata.put(key, doc.get(key));
            }
        }
        results.metadata.add(metadata);
    }
}
