/*
 * Accepts a multipart post that carries one file and an item_id field, and checks that the id
 * matches the item this session was given. It then stores the file as a new bitstream in the
 * item's first ORIGINAL bundle and redraws the upload page with the item's file names. The
 * bitstream is kept when DSpaceServlet completes the context after this method returns; an
 * exception aborts the context instead. HandleServlet also uses fileNames for the item page.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Item;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;

/**
 * Adds a file, one a post, to the ORIGINAL bundle of the item that the
 * outside achievement system's submission (AddBitstreamServlet) created or
 * chose in this session, then shows /tools/upload-bitstream-nologin.jsp
 * again. A post for another item shows the illegal-access page.
 */
public class UploadBitstreamServlet extends DSpaceServlet
{
    /** log4j logger */
    private static Logger log = Logger.getLogger(UploadBitstreamServlet.class);

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        String itemID = null;
        FileItem file = null;
        try
        {
            // Walks every part of the post; when a post has several file parts or several item_id
            // fields, the last one of each wins.
            for (Object o : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request))
            {
                FileItem fi = (FileItem) o;
                if (!fi.isFormField())
                {
                    file = fi;
                }
                else if (fi.getFieldName().equals("item_id"))
                {
                    itemID = fi.getString();
                }
            }
        }
        catch (FileUploadException e)
        {
            throw new ServletException(e);
        }

        Object allowed = request.getSession().getAttribute("add-bitstream-item");
        // Compares the session value's string form with the posted id, so an Integer 42 matches
        // "42". With no item_id field, itemID stays null and the check fails.
        if (allowed == null || !allowed.toString().equals(itemID))
        {
            JSPManager.showJSP(request, response, "/error/illegal-access.jsp");
            return;
        }
        Item item = Item.find(context, Integer.parseInt(itemID));
        // A missing or empty file stores nothing, but the page is still redrawn.
        if (file != null && file.getSize() > 0)
        {
            Bundle[] original = item.getBundles("ORIGINAL");
            // Uses the first ORIGINAL bundle, and creates one only when the item has none.
            Bundle bundle = (original.length > 0) ? original[0] : item.createBundle("ORIGINAL");
            InputStream in = file.getInputStream();
            try
            {
                Bitstream b = bundle.createBitstream(in);
                // Keeps only the last path segment, since some browsers send a full client path:
                // C:\docs\a.pdf becomes a.pdf.
                b.setName(FilenameUtils.getName(file.getName()));
                b.update();
                log.info(LogManager.getHeader(context, "upload_bitstream",
                        "item_id=" + item.getID() + ",bitstream_id=" + b.getID()));
            }
            finally
            {
                // Closes the upload stream even when creating or naming the bitstream fails.
                in.close();
            }
        }
        request.setAttribute("item", item);
        request.setAttribute("files", fileNames(item));
        JSPManager.showJSP(request, response, "/tools/upload-bitstream-nologin.jsp");
    }

    /**
     * @return the names of the files of the item's ORIGINAL bundles
     */
    static List<String> fileNames(Item item) throws SQLException
    {
        List<String> files = new ArrayList<String>();
        // Collects names across all ORIGINAL bundles in bundle order, then bitstream order; an
        // item with no such bundles yields an empty list.
        for (Bundle b : item.getBundles("ORIGINAL"))
        {
            for (Bitstream bs : b.getBitstreams())
            {
                files.add(bs.getName());
            }
        }
        return files;
    }
}
