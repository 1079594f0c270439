package org.quamevex.content;

import java.sql.SQLException;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A metadata schema, such as Dublin Core ("dc"). Kept in the table
 * metadataschemaregistry.
 */
public class MetadataSchema
{
    /** The row of the schema */
    private TableRow schemaRow;

    MetadataSchema(TableRow row)
    {
        schemaRow = row;
    }

    /**
     * @return the schema with the id, or null
     */
    public static MetadataSchema find(Context context, int id) throws SQLException
    {
        // Looks the schema up by its row id. No row gives null rather than an exception.
        TableRow row = DatabaseManager.find(context, "metadataschemaregistry", id);
        return (row == null) ? null : new MetadataSchema(row);
    }

    /**
     * @param shortName
     *            the short name of the schema, such as "dc"
     * @return the schema, or null
     */
    public static MetadataSchema find(Context context, String shortName)
            throws SQLException
    {
        // Matched on the column short_id, the name such as "dc". No matching row gives null.
        TableRow row = DatabaseManager.querySingle(context,
                "SELECT * FROM metadataschemaregistry WHERE short_id=?", shortName);
        return (row == null) ? null : new MetadataSchema(row);
    }

    /**
     * @return the id of the schema
     */
    public int getSchemaID()
    {
        return schemaRow.getIntColumn("metadata_schema_id");
    }
}
