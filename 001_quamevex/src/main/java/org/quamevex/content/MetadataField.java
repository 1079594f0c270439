package org.quamevex.content;

import java.sql.SQLException;
import java.util.List;

import org.quamevex.core.Context;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

/**
 * A metadata field of a schema: an element and an optional qualifier, with
 * its Chinese and English labels. Kept in the table metadatafieldregistry.
 */
public class MetadataField
{
    /** The row of the field */
    private TableRow fieldRow;

    /**
     * Package-private, so only classes of this package can wrap a registry row as a field.
     */
    MetadataField(TableRow row)
    {
        fieldRow = row;
    }

    /**
     * @return all fields, by schema, element and qualifier
     */
    public static MetadataField[] findAll(Context context) throws SQLException
    {
        // Sorted by schema, then element, then qualifier, so the fields of one element sit next to
        // each other.
        List rows = DatabaseManager.queryTable(context, "metadatafieldregistry",
                "SELECT * FROM metadatafieldregistry ORDER BY metadata_schema_id, element, qualifier")
                .toList();
        MetadataField[] fields = new MetadataField[rows.size()];
        for (int i = 0; i < fields.length; i++)
        {
            fields[i] = new MetadataField((TableRow) rows.get(i));
        }
        return fields;
    }

    /**
     * @param qualifier
     *            the qualifier, or null (or "") for the unqualified field
     * @return the field, or null when the schema has no such field
     */
    public static MetadataField findByElement(Context context, int schemaId,
            String element, String qualifier) throws SQLException
    {
        TableRow row;
        // Null and "" both mean the unqualified field. The query then matches a stored NULL or a
        // stored "", so either form is found.
        if (qualifier == null || qualifier.length() == 0)
        {
            row = DatabaseManager.querySingle(context,
                    "SELECT * FROM metadatafieldregistry WHERE metadata_schema_id=? AND element=?"
                    + " AND (qualifier IS NULL OR qualifier='')", schemaId, element);
        }
        else
        {
            row = DatabaseManager.querySingle(context,
                    "SELECT * FROM metadatafieldregistry WHERE metadata_schema_id=? AND element=?"
                    + " AND qualifier=?", schemaId, element, qualifier);
        }
        return (row == null) ? null : new MetadataField(row);
    }

    /** Register a new field; an empty qualifier is kept as NULL */
    static MetadataField create(Context context, int schemaId, String element,
            String qualifier) throws SQLException
    {
        TableRow row = DatabaseManager.create(context, "metadatafieldregistry");
        row.setColumn("metadata_schema_id", schemaId);
        row.setColumn("element", element);
        // An empty qualifier is stored as NULL, which the unqualified branch of findByElement
        // matches.
        row.setColumn("qualifier", (qualifier == null || qualifier.length() == 0) ? null : qualifier);
        // The row is written only after all three columns are set.
        DatabaseManager.update(context, row);
        return new MetadataField(row);
    }

    /**
     * @return the id of the field
     */
    public int getFieldID()
    {
        return fieldRow.getIntColumn("metadata_field_id");
    }

    /**
     * @return the element, such as "contributor"
     */
    public String getElement()
    {
        return fieldRow.getStringColumn("element");
    }

    /**
     * @return the qualifier, such as "author", or null
     */
    public String getQualifier()
    {
        return fieldRow.getStringColumn("qualifier");
    }

    /**
     * @return the Chinese label of the field, or null
     */
    public String getNamezh()
    {
        return fieldRow.getStringColumn("name_zh");
    }

    /**
     * @return the English label of the field, or null
     */
    public String getNameen()
    {
        return fieldRow.getStringColumn("name_en");
    }
}
