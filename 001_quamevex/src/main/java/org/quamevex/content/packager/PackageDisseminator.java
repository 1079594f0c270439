package org.quamevex.content.packager;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.crosswalk.CrosswalkException;
import org.quamevex.core.Context;

/** Writes a DSpace object as a package into an output stream.
 *
 */
public interface PackageDisseminator
{


    /**
     * @param context context
     * @param dso DSpace object containing package contents
     * @param params package parameters
     * @param pkg OutputStream on which to disseminate the package
     */
    public void disseminate(Context context,
                                 DSpaceObject dso,
                                 PackageParameters params,
                                 OutputStream pkg)
        throws PackageException, CrosswalkException,
               AuthorizeException, SQLException, IOException;

    /**
     * Returns the MIME type of the package that disseminate produces for the same parameters, so a
     * caller can label the stream it passes in.
     */
    public String getMIMEType(PackageParameters params);
}
