/*
 * Formats an int with the default locale's digit grouping, such as 1,234,567 in English.
 */
package org.quamevex.app.statistics;

import java.text.NumberFormat;

public class ReportTools
{
    public static String numberFormat(int number) {
        NumberFormat nf = NumberFormat.getIntegerInstance();

        return nf.format((double) number);
    }
}
