package org.quamevex.core;

import org.quamevex.eperson.EPerson;

/**
 * Builds the header of a log line: who did what.
 */
public class LogManager
{
    /**
     * @param context
     *            the current context, or null
     * @param action
     *            what was done
     * @param extrainfo
     *            more about it
     * @return <code>email:session_id=...:action:extrainfo</code>
     */
    public static String getHeader(Context context, String action, String extrainfo)
    {
        EPerson user = (context == null) ? null : context.getCurrentUser();
        String email = (user == null) ? "anonymous" : user.getEmail();
        String extra = (context == null) ? "" : context.getExtraLogInfo();
        // With a null context or an anonymous user this reads "anonymous", empty extra info,
        // action and details, as in "anonymous::login:ok".
        return email + ":" + extra + ":" + action + ":" + extrainfo;
    }
}
