/*
 * Checks the static helpers of convert: byte-form conversion of text, building SQL value lists,
 * and padding dates. It also checks HTML escaping, cutting text to a display width, hex and
 * zero-padded numbers, and reading files and finding locale-specific file variants. Each test
 * asserts concrete inputs and outputs, so the expected strings document each helper's edge cases.
 * The file test also counts the open handles of the process in /proc/self/fd, which exists on
 * Linux, to check that readFile closes what it opens.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class convertTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nonAsciiTextGrowsAsBytes() throws Exception
    {
        // NameAuthorityFileUploadServlet takes a name as Chinese when its byte form is longer
        assertEquals("Chen, Wei".length(), convert.StrToBytes("Chen, Wei").length());
        // The two CJK characters must give a byte form longer than their two characters.
        assertTrue(convert.StrToBytes("\u9673\u5049").length() > 2);
        assertEquals("\u9673\u5049", convert.ByteToStr(convert.StrToBytes("\u9673\u5049")));
    }

    @Test
    public void buildsSqlLists()
    {
        // A single quote is doubled, the SQL way to escape it inside a quoted literal.
        assertEquals("O''Reilly", convert.ToSQL("O'Reilly"));
        // With type "string", each element is quoted and the elements are joined with " , ". With
        // "int", the elements are joined bare, and an empty vector gives an empty string.
        assertEquals("'a' , 'b'", convert.toInStr(new Vector(Arrays.asList("a", "b")), "string"));
        assertEquals("1 , 2", convert.toInStr(new Vector(Arrays.asList(1, 2)), "int"));
        assertEquals("", convert.toInStr(new Vector(), "string"));
        // The comma-separated text is split, trimmed and quoted. A single value without a comma
        // comes back bare, with no quotes.
        assertEquals("'lib' , 'cs'", convert.getDeptIn("lib, cs"));
        assertEquals("lib", convert.getDeptIn("lib"));
        // With false, the parts split on "," are trimmed and joined with " , " but not quoted.
        assertEquals("1 , 2", convert.getInStr("1, 2", false, ","));
    }

    @Test
    public void padsDatesToYearMonthDay()
    {
        // A one-digit day is padded to two digits. The month-day-year form is reordered to
        // year/month/day.
        assertEquals("2009/02/08", convert.toYMD("2009/02/8"));
        assertEquals("2009/02/08", convert.toYMD("2-8-2009"));
        // A two-digit year is left as given, and a value without a day part is returned unchanged.
        assertEquals("09/2/8", convert.toYMD("09/2/8"));
        assertEquals("2009/02", convert.toYMD("2009/02"));
    }

    @Test
    public void escapesAndCutsText()
    {
        // Outer spaces are trimmed, the apostrophe becomes &#39;, and the other HTML specials get
        // named entities.
        assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&quot;&#39;s&lt;/b&gt;",
                convert.toHtml(" <b>Tom & \"Jerry\"'s</b> "));
        assertEquals("abc", convert.cutStr("abcdef", 3));
        // Text that is one trailing space longer than the limit comes back unchanged, space
        // included.
        assertEquals("ab ", convert.cutStr("ab ", 2));
        // Text within the width is returned as is. Longer text is cut to the width and "..." is
        // added.
        assertEquals("ab", convert.LenString("ab", 4));
        assertEquals("abcd...", convert.LenString("abcdef", 4));
        // a wide character needs three free units; one that does not fit is skipped
        assertEquals("\u9673", convert.LenString("\u9673\u5049\u660e", 4));
        // With width 4, "a" and "b" use two units and the wide character needs three, so it is
        // skipped. "c" and "d" then fill the width and the cut adds "...".
        assertEquals("abcd...", convert.LenString("ab\u9673cd", 4));
    }

    @Test
    public void convertsNumbers()
    {
        // The hex form is left-padded with zeros to the width. A longer value, here fffff, keeps
        // only its last four digits.
        assertEquals("00ff", convert.getFormatHex("255", 4));
        assertEquals("ffff", convert.getFormatHex("1048575", 4));
        // 1f in base 16 is 1×16+15 = 31.
        assertEquals("31", convert.getDecimalFromHex("1f", 16));
        assertEquals("123", convert.getDecimalFromHex("123"));
        // bu0 left-pads to the width with "0" or the given character. A value already longer than
        // the width is returned untouched.
        assertEquals("007", convert.bu0("7", 3));
        assertEquals("1234", convert.bu0("1234", 3));
        assertEquals("xx7", convert.bu0("7", 3, "x"));
    }

    @Test
    public void readsFilesAndFindsLocaleVariants() throws Exception
    {
        File text = folder.newFile("lines.txt");
        Files.write(text.toPath(), "first\nsecond\n".getBytes("UTF-8"));
        // readFile returns the lines without their line ends. A missing file gives an empty array,
        // not null or an exception.
        assertArrayEquals(new String[] { "first", "second" }, convert.readFile(text.getPath()));
        assertEquals(0, convert.readFile(new File(folder.getRoot(), "none").getPath()).length);
        // each read gives its file handle back
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            convert.readFile(text.getPath());
        // Fifty reads that each leaked a handle would add at least fifty entries.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);

        String base = new File(folder.getRoot(), "help.htm").getPath();
        // The en_US suffix is expected even though no such file exists, while "de" gives the base
        // name.
        assertEquals(base + ".en_US", convert.getFilenameWithLocale(base, "en_US"));
        assertEquals(base, convert.getFilenameWithLocale(base, "de"));
        folder.newFile("help.htm.zh");
        // With only help.htm.zh present, zh-TW falls back to its language part. Once the exact
        // file exists, that file wins.
        assertEquals(base + ".zh", convert.getFilenameWithLocale(base, "zh-TW"));
        folder.newFile("help.htm.zh-TW");
        assertEquals(base + ".zh-TW", convert.getFilenameWithLocale(base, "zh-TW"));
        // An empty locale gives the base name.
        assertEquals(base, convert.getFilenameWithLocale(base, ""));
    }
}
