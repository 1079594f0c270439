/*
 * Checks the values ConfigurationManager reads from the shipped configuration, and what its
 * getters return for a missing key. It also checks that a value set at run time is read back
 * trimmed. The int and boolean getters give 0 and false when a key is missing, and getIntProperty
 * also gives 0 for a text value.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConfigurationManagerTest
{
    @Test
    public void readsTheShippedConfig()
    {
        assertEquals("mysql", ConfigurationManager.getProperty("db.name"));
        assertNull(ConfigurationManager.getProperty("no.such.key"));

        assertEquals(536870912, ConfigurationManager.getIntProperty("upload.max"));
        // dspace.name holds text rather than a number, so getIntProperty gives 0 here, the same as
        // for a missing key.
        assertEquals(0, ConfigurationManager.getIntProperty("dspace.name"));
        assertEquals(0, ConfigurationManager.getIntProperty("no.such.key"));

        assertTrue(ConfigurationManager.getBooleanProperty("webui.sso.autoregister"));
        assertFalse(ConfigurationManager.getBooleanProperty("sso.enable"));
        assertFalse(ConfigurationManager.getBooleanProperty("no.such.key"));
    }

    @Test
    public void setPropertyIsReadBackTrimmed()
    {
        // The leading and trailing spaces are stored as given. The reads below expect them
        // trimmed, and getBooleanProperty accepts "Yes" as true.
        ConfigurationManager.setProperty("test.configurationmanager", "  Yes ");
        assertEquals("Yes", ConfigurationManager.getProperty("test.configurationmanager"));
        assertTrue(ConfigurationManager.getBooleanProperty("test.configurationmanager"));
    }
}
