package org.quamevex.content;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date of the metadata, in ISO 8601 form as kept in Dublin Core values: a
 * year ("2008"), a month ("2008-05"), a day ("2008-05-21") or a moment in UTC
 * ("2008-05-21T09:30:00Z").
 */
public class DCDate
{
    /** Year, month, day, hour, minute, second; -1 where the date stops */
    private int[] parts = { -1, -1, -1, -1, -1, -1 };

    /**
     * Read a date from its ISO 8601 text. A text that is not a date gives a
     * date with no year.
     *
     * @param fromDC
     *            the text, or null
     */
    public DCDate(String fromDC)
    {
        if (fromDC == null)
        {
            return;
        }
        String s = fromDC.trim();
        // These are the start offsets in "YYYY-MM-DDThh:mm:ss". The year is 4 digits and every
        // other part is 2. Parsing stops at the first part the text is too short for. For example,
        // "2008-05" gives year 2008, month 5, and -1 for the rest.
        int[] starts = { 0, 5, 8, 11, 14, 17 };
        try
        {
            for (int i = 0; i < starts.length && s.length() >= starts[i] + 2; i++)
            {
                parts[i] = Integer.parseInt(s.substring(starts[i], starts[i] + (i == 0 ? 4 : 2)));
            }
        }
        catch (RuntimeException e)
        {
            // Any unreadable part resets every part, so a partly bad text gives no year rather
            // than a partial date.
            parts = new int[] { -1, -1, -1, -1, -1, -1 };
        }
    }

    /**
     * A date down to the second.
     *
     * @param date
     *            the moment
     */
    public DCDate(Date date)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
        for (int i = 0; i < fields.length; i++)
        {
            // Calendar counts months from 0, so adding 1 gives 1–12 as in the text form.
            parts[i] = calendar.get(fields[i]) + (i == 1 ? 1 : 0);
        }
    }

    /**
     * @return the year, or -1
     */
    public int getYear()
    {
        return parts[0];
    }

    /**
     * @return the date as a Date (missing parts taken as their first value,
     *         UTC), or null when it has no year
     */
    public Date toDate()
    {
        if (parts[0] < 0)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        // Missing parts take their first value, and the month goes back to 0-based. For example,
        // "2008" becomes 2008-01-01T00:00:00Z.
        calendar.set(parts[0], Math.max(parts[1], 1) - 1, Math.max(parts[2], 1),
                Math.max(parts[3], 0), Math.max(parts[4], 0), Math.max(parts[5], 0));
        return calendar.getTime();
    }

    /**
     * @return the ISO 8601 text of the date, as precise as the date; "" when it
     *         has no year
     */
    public String toString()
    {
        String[] separators = { "", "-", "-", "T", ":", ":" };
        StringBuffer s = new StringBuffer();
        // The loop stops at the first -1, so the text is exactly as precise as the date.
        for (int i = 0; i < parts.length && parts[i] >= 0; i++)
        {
            s.append(separators[i]).append(String.format(i == 0 ? "%04d" : "%02d", parts[i]));
        }
        // "Z" is added only when an hour is present, so "2008-05-21" stays without it.
        return (parts[3] >= 0) ? s + "Z" : s.toString();
    }
}
