/*
 * Points dspace.dir at a temporary folder holding only a German input-forms file. It checks that
 * I18nUtil picks the most specific file that exists, and restores the setting and deletes the
 * files afterwards.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class I18nUtilTest
{
    @Test
    public void aLocaleFallsBackToItsLanguageThenThePlainFile() throws Exception
    {
        File dir = Files.createTempDirectory("i18n").toFile();
        File config = new File(dir, "config");
        config.mkdir();
        File german = new File(config, "input-forms_de.xml");
        german.createNewFile();
        String old = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", dir.getPath());
        try
        {
            // There is no input-forms_de_DE.xml, so the German-Germany locale falls back to the
            // language-only file.
            assertEquals(german.getPath(), I18nUtil.getInputFormsFileName(Locale.GERMANY));
            // French has neither a country nor a language file, so the plain input-forms.xml path
            // is expected, even though that file does not exist.
            assertEquals(new File(config, "input-forms.xml").getPath(), I18nUtil.getInputFormsFileName(Locale.FRENCH));
        }
        finally
        {
            // dspace.dir is shared configuration, so it is restored before later tests read it.
            ConfigurationManager.setProperty("dspace.dir", old);
            german.delete();
            config.delete();
            dir.delete();
        }
    }
}
