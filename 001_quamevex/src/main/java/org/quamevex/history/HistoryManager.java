package org.quamevex.history;

import java.sql.SQLException;
import java.util.Date;

import org.quamevex.content.DSpaceObject;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * Records what was done to objects, one row per action in the table history.
 */
public class HistoryManager
{
    /**
     * Record an action on an object.
     *
     * @param action
     *            the action, such as 1 for ADD
     * @param eperson
     *            who did it, or null
     * @param extraLogInfo
     *            more about it, or null
     */
    public static void saveHistory(Context context, DSpaceObject dso,
            int action, EPerson eperson, String extraLogInfo) throws SQLException
    {
        // A null e-person is bound as SQL NULL. history_date is the time of this call. dso must
        // not be null.
        DatabaseManager.updateQuery(context,
                "INSERT INTO history (resource_type_id, resource_id, action, eperson_id, history_date, extra)"
                + " VALUES (?,?,?,?,?,?)", dso.getType(), dso.getID(), action,
                (eperson == null) ? null : Integer.valueOf(eperson.getID()), new Date(), extraLogInfo);
    }
}
