/*
 * Checks I18N message lookup for the configured locale and for a named one. It checks how locale
 * strings are split into language and country, and how class-scoped keys are built from a class,
 * an instance or a class name. The last test runs twenty metadata-name lookups and counts the
 * database connections the server still holds, so each lookup must release its connection.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;
import org.quamevex.storage.rdbms.DatabaseManager;

public class I18NTest
{
    @Test
    public void looksUpMessagesOfTheConfiguredLocale()
    {
        I18N i18n = new I18N();
        assertEquals("Home", i18n.getMessage("jsp.general.home"));
        // A missing key gives an empty string, not an exception.
        assertEquals("", i18n.getMessage("no.such.key"));
        assertEquals("Home", new I18N("zh-TW").getMessage("jsp.general.home"));

        Locale locale = I18N.getLocale("zh-TW");
        assertEquals("zh", locale.getLanguage());
        assertEquals("TW", locale.getCountry());
        // A tag without a country part gives an empty country.
        assertEquals("", I18N.getLocale("en").getCountry());
    }

    @Test
    public void classMessagesArePrefixedWithTheClassName()
    {
        // The class-scoped form looks up the key prefixed with the class name. A Class, an
        // instance and a fully qualified name string all give the same message.
        assertEquals("Hello", I18N.message("hello", I18NTest.class));
        assertEquals("Hello", I18N.message("hello", this));
        assertEquals("Hello", I18N.message("hello", "org.quamevex.core.I18NTest"));
        try
        {
            // Unlike the plain getMessage, the class-scoped lookup throws MissingResourceException
            // when the key is absent for the locale.
            new I18N(Locale.ENGLISH).getMessage("jsp.general.home", I18NTest.class);
            fail("a missing class message must throw");
        }
        catch (MissingResourceException e)
        {
            // expected
        }
    }

    @Test
    public void metadataNameLookupsGiveTheirConnectionsBack() throws Exception
    {
        Context context = new Context();
        try
        {
            // The MySQL CONNECTION_ID() function gives this context's own connection id.
            // Connections opened later get higher ids.
            int own = DatabaseManager.querySingle(context, "SELECT CONNECTION_ID() AS id").getIntColumn("id");
            for (int i = 0; i < 20; i++)
            {
                MessageManager.LocalizedMetadataField("dc.title", "en");
            }
            // Twenty lookups that each kept a connection open would leave at least twenty
            // processes above the test's own id.
            assertTrue(DatabaseManager.querySingle(context, "SELECT COUNT(*) AS n FROM information_schema.PROCESSLIST"
                    + " WHERE ID>?", own).getIntColumn("n") < 20);
        }
        finally
        {
            context.abort();
        }
    }
}
