package org.quamevex.core;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class UtilsTest
{
    @Test
    public void entitiesRoundTrip()
    {
        String text = "Tom & \"Jerry\" <it's>";
        assertEquals("Tom &amp; &quot;Jerry&quot; &lt;it's&gt;", Utils.addEntities(text));
        String xml = Utils.addEntitiesXML(text);
        assertEquals("Tom &amp; &quot;Jerry&quot; &lt;it&apos;s&gt;", xml);
        assertEquals(text, Utils.restoreEntitiesXML(xml));
        assertEquals("&lt;", Utils.restoreEntitiesXML(Utils.addEntitiesXML("&lt;")));
    }

    @Test
    public void cleansTextAndSortsFiles()
    {
        assertEquals("title", Utils.removeBOM("\uFEFFtitle"));
        assertEquals("ti\uFEFFtle", Utils.removeBOM("ti\uFEFFtle"));
        assertEquals("a b c d", Utils.restoreBlank("a%20b&nbsp;c\u3000d"));
        assertEquals("a\tb\n\u9673", Utils.CheckUnicodeString("a\u0001\tb\n\u0008\u9673\uFFFF"));

        File[] files = { new File("b.pdf"), new File("a.pdf"), new File("c.pdf") };
        Utils.sortFiles(files);
        assertEquals("a.pdf", files[0].getName());
        assertEquals("c.pdf", files[2].getName());
    }
}
