package org.quamevex.browse;

import org.quamevex.content.Collection;
import org.quamevex.content.Community;
import org.quamevex.core.Context;

/**
 * What a browse lists: the value looked for (an author or a type) and the
 * community or collection it is limited to.
 */
public class BrowseScope
{
    /** The context to read in */
    Context context;

    /** The community the browse is limited to, or null */
    Community community;

    /** The collection the browse is limited to, or null */
    Collection collection;

    /** The value looked for */
    String focus;

    /**
     * A browse of the whole repository.
     */
    public BrowseScope(Context context)
    {
        this.context = context;
    }

    /**
     * Limit the browse to a community (null for the whole repository),
     * instead of any collection set before.
     */
    public void setScope(Community c)
    {
        // Only one limit is kept: setting a community drops any collection set before, so a browse
        // is never limited by both.
        community = c;
        collection = null;
    }

    /**
     * Limit the browse to a collection (null for the whole repository),
     * instead of any community set before.
     */
    public void setScope(Collection c)
    {
        // Same rule the other way: setting a collection drops any community.
        collection = c;
        community = null;
    }

    /**
     * Set the value looked for: an author name or a type (compared without
     * case and surrounding spaces).
     */
    public void setFocus(String value)
    {
        // Stored as given; no trimming or case change happens here.
        focus = value;
    }
}
