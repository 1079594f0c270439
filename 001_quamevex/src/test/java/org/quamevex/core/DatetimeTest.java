/*
 * Checks that Datetime formats a date with a shared default pattern or with an explicit one. It
 * also checks that setDateFormat, though called on an instance, changes the default that the
 * static getDateString uses.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DatetimeTest
{
    @Test
    public void formatsWithTheSharedDefault()
    {
        // GregorianCalendar counts months from zero, so month 1 is the second month, and "02" is
        // expected below.
        Date date = new GregorianCalendar(2009, 1, 8, 14, 5).getTime();
        assertEquals("2009/02/08", Datetime.getDateString(date));
        assertEquals("2009-02-08", Datetime.getDateString(date, "yyyy-MM-dd"));
        assertTrue(Datetime.getDateString().matches("\\d{4}/\\d{2}/\\d{2}"));
        assertTrue(Datetime.getDateString("yyyyMMddHHmm").matches("\\d{12}"));

        try
        {
            // A throwaway instance changes the pattern used by every caller. The finally block
            // puts the default pattern back so other tests still see it.
            new Datetime().setDateFormat("dd.MM.yyyy HH:mm");
            assertEquals("08.02.2009 14:05", Datetime.getDateString(date));
        }
        finally
        {
            new Datetime().setDateFormat("yyyy/MM/dd");
        }
    }
}
