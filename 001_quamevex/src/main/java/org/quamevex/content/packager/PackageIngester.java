package org.quamevex.content.packager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.content.crosswalk.CrosswalkException;
import org.quamevex.core.Context;

/**
 * Ingests a package into a DSpace object (Item).
 *
 */
public interface PackageIngester
{
    /** 
     * @param context  The relevant DSpace Context.
     * @param collection  parent collection
     * @param pkg InputStream containing package to ingest
     * @param params package parameters
     * @param license may be null
     * @return workspace item holding the ingested content
     */
    public WorkspaceItem ingest(Context context,
                                Collection collection,
                                InputStream pkg,
                                PackageParameters params,
                                String license)
      throws PackageException, CrosswalkException, AuthorizeException, SQLException, IOException;
    
    
    /** 
     * @param context  The relevant DSpace Context.
     * @param item Item entry to replace
     * @param pkg InputStream containing package to ingest
     * @param params package parameters
     * @return ingested DSpace Item
     */
    public Item replace(Context context,
                        Item item,
                        InputStream pkg,
                        PackageParameters params)
      throws PackageException, UnsupportedOperationException, CrosswalkException, AuthorizeException, SQLException, IOException;
   
}
