package org.quamevex.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the hits of a search, made by DSQuery. The lists hold one
 * entry per hit of the page, in the same order.
 */
public class QueryResults
{
    /** The number of hits of the whole search */
    int hitCount;

    /** The first hit of the page, from 0 */
    int start;

    /** The page size asked for */
    int pageSize;

    /** Handles (String) */
    List hitHandles = new ArrayList();

    /** Types (Integer, Constants.ITEM for items) */
    List hitTypes = new ArrayList();

    /** Summaries (String), or null when none were asked for */
    List summaryTexts;

    /** Locations (String), "m&lt;community id&gt; ... l&lt;collection id&gt; ..." */
    List locations = new ArrayList();

    /** Metadata (Hashtable with the keys "author", "date" and "date.year") */
    List metadata = new ArrayList();

    /**
     * @return the number of hits of the whole search, not only of this page
     */
    public int getHitCount()
    {
        // Also 0 when the query did not parse or there was no index.
        return hitCount;
    }

    /**
     * @return the page size the search was asked for
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * @return the position of the first hit of this page, from 0
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the handles of the hits of this page (String)
     */
    public List getHitHandles()
    {
        // The list itself is returned, so changes made by the caller change these results.
        return hitHandles;
    }

    /**
     * @return the types of the hits of this page (Integer: 2 item, 3
     *         collection, 4 community)
     */
    public List getHitTypes()
    {
        return hitTypes;
    }

    /**
     * @return the summaries of the hits of this page (String, "" for none),
     *         or null when the search asked for none
     */
    public List getSummaryTexts()
    {
        // Callers must check for null when the search was run without summaries.
        return summaryTexts;
    }

    /**
     * @return the locations of the hits of this page (String of
     *         space-separated tokens <code>m&lt;communityId&gt;</code> and
     *         <code>l&lt;collectionId&gt;</code>)
     */
    public List getLocations()
    {
        return locations;
    }

    /**
     * @return the metadata of the hits of this page (Hashtable with the keys
     *         "author" (first dc.creator), "date" (first dc.date) and
     *         "date.year" (its year); keys without a value are left out)
     */
    public List getMetadata()
    {
        return metadata;
    }
}
