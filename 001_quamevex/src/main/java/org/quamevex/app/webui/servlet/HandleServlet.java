package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Community;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.handle.HandleManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * Shows the object of a handle, at <code>/handle/&lt;prefix&gt;/&lt;n&gt;[/&lt;tail&gt;]</code>.
 * An item is shown with its metadata and the names of its files
 * (/display-item.jsp: request attributes "item", "metadata" as String[]
 * {field, value}, "files" as String). A community or collection becomes the
 * scope of the request (attribute "dspace.community" or
 * "dspace.collection"), which goes on to the tail, such as
 * /simple-search, or without a tail to /simple-search.
 */
public class HandleServlet extends DSpaceServlet
{
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        String path = request.getPathInfo();
        // A limit of 4 keeps the tail whole: "/1/2/a/b" gives {"", "1", "2", "a/b"}.
        String[] parts = (path == null) ? new String[0] : path.split("/", 4);
        // Fewer than three parts cannot hold a full handle, so the request is answered as not
        // found, the same as an unknown handle.
        DSpaceObject dso = (parts.length < 3) ? null
                : HandleManager.resolveToObject(context, parts[1] + "/" + parts[2]);
        if (dso == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            JSPManager.showJSP(request, response, "/error/invalid-id.jsp");
        }
        else if (dso instanceof Item)
        {
            List<String[]> metadata = new ArrayList<String[]>();
            // Rows are ordered by field and then by place, so the values of one field stay
            // together and in their order.
            for (Object o : DatabaseManager.query(context,
                    "SELECT s.short_id, f.element, f.qualifier, v.text_value FROM metadatavalue v,"
                    + " metadatafieldregistry f, metadataschemaregistry s WHERE v.item_id=?"
                    + " AND f.metadata_field_id=v.metadata_field_id AND s.metadata_schema_id=f.metadata_schema_id"
                    + " ORDER BY f.metadata_field_id, v.place", dso.getID()).toList())
            {
                TableRow row = (TableRow) o;
                // A null or empty qualifier gives "dc.title"; the qualifier "issued" gives
                // "dc.date.issued".
                String qualifier = row.getStringColumn("qualifier");
                metadata.add(new String[] { row.getStringColumn("short_id") + "." + row.getStringColumn("element")
                        + ((qualifier == null || qualifier.length() == 0) ? "" : "." + qualifier),
                        row.getStringColumn("text_value") });
            }
            request.setAttribute("item", dso);
            request.setAttribute("metadata", metadata);
            request.setAttribute("files", UploadBitstreamServlet.fileNames((Item) dso));
            JSPManager.showJSP(request, response, "/display-item.jsp");
        }
        else
        {
            // Any object that is neither an item nor a community is put in as the collection.
            request.setAttribute((dso instanceof Community) ? "dspace.community" : "dspace.collection", dso);
            // The tail becomes the page path as it stands: "/1/2/browse" shows "/browse".
            JSPManager.showJSP(request, response, (parts.length == 4) ? "/" + parts[3] : "/simple-search");
        }
    }
}
