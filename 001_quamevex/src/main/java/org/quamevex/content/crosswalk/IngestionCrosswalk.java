package org.quamevex.content.crosswalk;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Context;
import org.jdom.Element;

/** 
 * Crosswalk that ingests external metadata into a DSpace Object.
 *
 */
public interface IngestionCrosswalk
{
    

    /**  
     * @param context the DSpace context
     * @param dso the DSpace Object whose metadata to ingest 
     * @param metadata list of metadata values to crosswalk
     * @throws CrosswalkException
     * @throws IOException
     * @throws SQLException
     * @throws AuthorizeException 
     */
	public void ingest(Context context, DSpaceObject dso, List metadata)
            throws CrosswalkException, IOException, SQLException,
            AuthorizeException;

	/**
	 * Ingest metadata given as a single XML element.
	 * 
	 * @param context
	 *            the DSpace context
	 * @param dso
	 *            the DSpace Object whose metadata to ingest
	 * @param metadata
	 *            metadata to crosswalk
	 * @throws CrosswalkException
	 * @throws IOException
	 * @throws SQLException
	 * @throws AuthorizeException
	 */
    public void ingest(Context context, DSpaceObject dso, Element metadata)
            throws CrosswalkException, IOException, SQLException,
            AuthorizeException;

}
