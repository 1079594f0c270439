/*
 * Wraps a multipart servlet request: the constructor parses every part once with Commons
 * FileUpload, and all later parameter and file queries are answered from maps built during that
 * parse rather than from the wrapped request. Form fields map to their UTF-8 string value. File
 * fields map to the client-supplied file name and keep their FileItem. When that name has a
 * non-blank last path segment, the file is also written to a fresh temp file under the upload temp
 * directory. Each field name therefore holds a single value, and a repeated name keeps the last
 * part parsed.
 */
package org.quamevex.app.webui.util;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.quamevex.core.ConfigurationManager;

public class FileUploadRequest extends HttpServletRequestWrapper
{
    /**
     * Raw list of FileItems from parseRequest, in the order returned; getFileItems hands it out as
     * is.
     */
    private List items = null;

    /**
     * Field name to one string: the form value, or for a file field the submitted file name.
     */
    private HashMap parameters = new HashMap();

    /**
     * File field name to its FileItem, used for content type and file name lookups.
     */
    private HashMap fileitems = new HashMap();

    /**
     * Every submitted file name in parse order, including blank names and repeats of one field.
     */
    private Vector filenames = new Vector();

    /** the temp file of each uploaded file field, one of its own per upload */
    private HashMap files = new HashMap();

    /**
     * Configured upload directory plus temp; created below if it is not yet a directory.
     */
    private String tempDir = null;

    private String encoding = "UTF-8";
    
    /**
     * Kept so callers can reach the unwrapped request through getOriginalRequest.
     */
    private HttpServletRequest original = null;

    public FileUploadRequest(HttpServletRequest req, String dir, String encoding) throws IOException
    {
        this(req);
    }
    
    public FileUploadRequest(HttpServletRequest req) throws IOException
    {
        super(req);
        
        original = req;
        
        // The same upload.max value serves both as the factory's in-memory size threshold and as
        // the total request cap set below.
        tempDir = ConfigurationManager.getProperty("upload.dir") + File.separator + "temp";
        int maxSize = ConfigurationManager.getIntProperty("upload.max");
        
        DiskFileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload();
        
        try
        {
            File tempFolder = new File(tempDir);
            // Items no larger than the threshold are kept in memory by the factory until written
            // out below.
            factory.setSizeThreshold(maxSize);
            factory.setRepository(new File(tempDir));
            if(!tempFolder.isDirectory())
                tempFolder.mkdir();
            
            // Replaces the plain instance created above with one bound to the disk factory, which
            // parseRequest uses to create items.
            upload=new ServletFileUpload(factory);            
            // The request's declared charset, when present, decodes part headers such as file
            // names; otherwise the library default applies.
            String charset = req.getCharacterEncoding();
            if(charset != null)
                upload.setHeaderEncoding(charset);
            
            // A request over the cap makes parseRequest throw, which the outer catch turns into an
            // IOException.
            upload.setSizeMax(maxSize);
            items = upload.parseRequest(req);
            if(items !=null){
            	Iterator i = items.iterator();
            	while (i.hasNext()) {
            		FileItem item = (FileItem)i.next();
            		if(item !=null){
                        if(item.isFormField())
                        {
                                // Form values are decoded as UTF-8 whatever the encoding field or
                                // the request charset says.
                                parameters.put(item.getFieldName(), item.getString("UTF-8"));
                        }
                        else
                        {
                                // For a file field the parameter value is the client's file name,
                                // which may carry a full client path.
                                parameters.put(item.getFieldName(), item.getName());
                                fileitems.put(item.getFieldName(), item);
                                filenames.add(item.getName());
                                // Only the last path segment decides whether a file was chosen:
                                // C:\docs\a.pdf gives a.pdf, while an empty file input gives an
                                // empty name and no temp file.
                                String filename = getFilename(item.getName());
                                if(filename != null && !"".equals(filename))
                                {
                                    try{
                                        // Each upload gets its own uniquely named temp file, so
                                        // equal client names do not collide.
                                        File file = File.createTempFile("upload", null, tempFolder);
                                    	System.out.println("fileUploadRequest5-5"+file.getPath());
                                        System.out.println("fileUploadRequest5-6"+file.getPath() + " " + item.getSize());
                                        item.write(file);
                                        files.put(item.getFieldName(), file);
                                     System.out.println("fileUploadRequest5-7"+file.getPath());  
                                    }catch(Exception e){System.out.println("fileUploadRequest error:"+e.toString());}
                                }	
            			}
            		}else
                        System.out.println("fileitem null1");
            	}
            }else
                System.out.println("fileitem null");            
        }
        catch(Exception e)
        {
        		
                System.out.println("FileUplaodRequest error:"+e.toString());
                // Any setup or parse failure is rethrown as an IOException carrying the original
                // as its cause.
                IOException t = new IOException(e.getMessage());
                t.initCause(e);
                throw t;
        }
    }
        
    /**
     * Lists only names seen in the multipart body; the wrapped request's own parameters are not
     * merged in.
     */
    public Enumeration getParameterNames()
    {
        Collection c = parameters.keySet();
        return Collections.enumeration(c);
    }
    
    @Override
    public String getParameter(String name)
    {
        return (String)parameters.get(name);
    }
    
    /**
     * At most one value per name, since the map keeps only the last part for each field.
     */
    public String[] getParameterValues(String name)
    {
        String value = (String)parameters.get(name);
        return value == null ? null : new String[] { value };
    }

    public List getFileItems()
    {
        return items;
    }
    
    /**
     * Builds a fresh map on each call, mapping each name to a one-element array as the servlet
     * API's String[] values expect.
     */
    public Map getParameterMap()
    {
        Map map = new HashMap();
        Enumeration eNum = getParameterNames();
        while(eNum.hasMoreElements())
        {
            String name = (String)eNum.nextElement();
            map.put(name, getParameterValues(name));
        }
        return map;
    }

    public String getFilesystemName(String name)
    {
        return ((File)files.get(name)).getPath();
    }
    
    public String getContentType(String name)
    {
        return ((FileItem)fileitems.get(name)).getContentType();
    }

    /**
     * Returns null when the field is absent or its file name is blank. Otherwise it returns the
     * temp file written in the constructor, which is also null if that write threw.
     */
    public File getFile(String name)
    {
        if(fileitems.get(name) == null)
        {
                return null;
        }
        String filename = getFilename(((FileItem)fileitems.get(name)).getName());
        if("".equals(filename.trim()))
        {
                return null;
        }
        return (File)files.get(name);
    }

    public Enumeration getFileNames()
    {
        return filenames.elements();
    }
    
    public HttpServletRequest getOriginalRequest()
    {
    	return original;
    }
        
    /**
     * Cuts at whichever comes later, the last slash or the last backslash, so a/b\c.txt gives
     * c.txt; with no separator the trimmed input is returned.
     */
    private String getFilename(String filepath)
    {
        String filename = filepath != null ? filepath.trim() : "";
        int index = filepath.lastIndexOf("/");
        if (filepath.lastIndexOf("\\") > index)
        {
                index = filepath.lastIndexOf("\\");
        }
        if (index > -1)
        {
                filename = filepath.substring(index + 1);
        }
        return filename;
    }
}
