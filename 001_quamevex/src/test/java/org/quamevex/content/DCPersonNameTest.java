/*
 * Checks how DCPersonName splits a raw name into a last name and first names, covering comma
 * forms, space forms, initials, blank input and null input. It also checks that toString and
 * DCNameFormat print the result last name first.
 */
package org.quamevex.content;

import static org.junit.Assert.*;

import org.junit.Test;

public class DCPersonNameTest
{
    private static void assertName(String raw, String last, String first)
    {
        DCPersonName name = new DCPersonName(raw);
        assertEquals(raw, last, name.getLastName());
        assertEquals(raw, first, name.getFirstNames());
    }

    @Test
    public void parsesCommaAndSpaceForms()
    {
        assertName("Smith, John", "Smith", "John");
        assertName("Smith,", "Smith", "");
        assertName("John Smith", "Smith", "John");
        assertName("Mary Ann Smith", "Smith", "Mary Ann");
        assertName("Smith J", "Smith", "J");
        assertName("Smith JR", "Smith", "JR");
        // Separate initials are joined without spaces, so J. R. gives J.R.
        assertName("Smith J. R.", "Smith", "J.R.");
        assertName("Anne Smith-Jones", "Smith-Jones", "Anne");
        // When the first word is an initial, the last name comes back empty and both words are
        // joined into the first names.
        assertName("J. Smith", "", "J.Smith");
        // A four-word name with a lowercase particle gives empty parts.
        assertName("Anna Maria de Souza", "", "");
        assertName("  ", "", "");
        assertName(null, "", "");
    }

    @Test
    public void formatsLastNameFirst()
    {
        assertEquals("Smith, John", new DCPersonName("John Smith").toString());
        assertEquals("Smith, John", new DCPersonName("John Smith").DCNameFormat());
        assertEquals("Smith", new DCPersonName("Smith", "").toString());
        // A single word yields an empty toString, while DCNameFormat falls back to the raw name.
        assertEquals("", new DCPersonName("Plato").toString());
        assertEquals("Plato", new DCPersonName("Plato").DCNameFormat());
        assertEquals("", new DCPersonName().DCNameFormat());
    }
}
