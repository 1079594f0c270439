package org.quamevex.content;

import org.quamevex.storage.rdbms.TableRow;

/**
 * A field that communities are linked to (table field, linked through
 * community2field).
 */
public class Field
{
    /** The row of the field */
    private TableRow fieldRow;

    /**
     * Package-private. The row must come from the table field, because the getters read field_id,
     * name and description from it.
     */
    Field(TableRow row)
    {
        fieldRow = row;
    }

    /**
     * @return the id of the field
     */
    public int getID()
    {
        return fieldRow.getIntColumn("field_id");
    }

    /**
     * @return the name of the field
     */
    public String getName()
    {
        return fieldRow.getStringColumn("name");
    }

    /**
     * @return the description of the field
     */
    public String getDescription()
    {
        return fieldRow.getStringColumn("description");
    }
}
