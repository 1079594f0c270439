package org.quamevex.search;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The arguments of a search: the query text, the first hit to return and
 * the number of hits on a page. It also builds a query from the advanced
 * search form, whose rows are the parameters <code>field&lt;n&gt;</code>
 * (an index field such as "title" or "creator", "ANY" or empty for all
 * fields), <code>query&lt;n&gt;</code> (the words) and
 * <code>conjunction&lt;n&gt;</code> ("AND", "OR" or "NOT", joining row n
 * and row n+1), for n = 1 to 3. Kept in the HTTP session, so serializable.
 */
public class QueryArgs implements Serializable
{
    /** The number of rows of the advanced search form */
    private static final int ROWS = 3;

    /** The query text */
    private String query;

    /** The first hit to return, from 0 */
    private int start = 0;

    /** The number of hits to return */
    private int pageSize = 10;

    /**
     * Set the query text.
     */
    public void setQuery(String newQuery)
    {
        query = newQuery;
    }

    /**
     * @return the query text
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * Set the first hit to return, counted from 0.
     */
    public void setStart(int newStart)
    {
        start = newStart;
    }

    /**
     * @return the first hit to return, counted from 0
     */
    public int getStart()
    {
        return start;
    }

    /**
     * Set the number of hits to return.
     */
    public void setPageSize(int newSize)
    {
        pageSize = newSize;
    }

    /**
     * @return the number of hits to return
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * Build the query of the advanced search form: each row with words
     * becomes <code>field:(words)</code> (or <code>(words)</code> for all
     * fields), joined by the conjunction of the row before it (AND when
     * none is given).
     *
     * @return the query; empty when no row has words
     */
    public String buildQuery(HttpServletRequest request)
    {
        StringBuffer q = new StringBuffer();
        String conjunction = "AND";
        for (int i = 1; i <= ROWS; i++)
        {
            String words = value(request, "query" + i);
            // Rows without words add nothing, but their conjunction still applies to the next row.
            if (words.length() > 0)
            {
                // No conjunction goes before the first row with words, so its own conjunction is
                // dropped.
                if (q.length() > 0)
                {
                    q.append(" ").append(conjunction).append(" ");
                }
                String field = value(request, "field" + i);
                // "ANY" in any case, or an empty field, searches all fields.
                if (field.length() > 0 && !field.equalsIgnoreCase("ANY"))
                {
                    q.append(field).append(":");
                }
                // The parentheses keep a row's words together, e.g. field1=title and query1="cat
                // dog" give "title:(cat dog)".
                q.append("(").append(words).append(")");
            }
            // This runs for empty rows too. Example: query1="a", conjunction1="OR", row 2 empty,
            // query3="b" gives "(a) AND (b)", because row 2's empty conjunction resets it to AND.
            String c = value(request, "conjunction" + i);
            conjunction = (c.length() > 0) ? c : "AND";
        }
        return q.toString();
    }

    /**
     * @return the parameters of the advanced search form as a URL query
     *         string, "field1=..&amp;query1=..&amp;conjunction1=..&amp;..."
     */
    public String buildHTTPQuery(HttpServletRequest request)
    {
        StringBuffer q = new StringBuffer();
        // Keys come in HashMap order, so the order of parameters in the string is not fixed.
        for (String key : buildQueryHash(request).keySet())
        {
            try
            {
                q.append((q.length() > 0) ? "&" : "").append(key).append("=")
                        .append(URLEncoder.encode(value(request, key), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Every Java platform supports UTF-8, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        return q.toString();
    }

    /**
     * @return the parameters of the advanced search form that the request
     *         has, by name (values are Strings)
     */
    public HashMap<String, String> buildQueryHash(HttpServletRequest request)
    {
        HashMap<String, String> hash = new HashMap<String, String>();
        for (int i = 1; i <= ROWS; i++)
        {
            for (String name : new String[] { "field", "query", "conjunction" })
            {
                // Absent parameters are left out; present but empty ones are kept.
                if (request.getParameter(name + i) != null)
                {
                    hash.put(name + i, request.getParameter(name + i));
                }
            }
        }
        return hash;
    }

    /** A parameter, trimmed; "" when absent */
    private static String value(HttpServletRequest request, String name)
    {
        String v = request.getParameter(name);
        return (v == null) ? "" : v.trim();
    }
}
