/*
 * Reads the input-forms configuration from a path relative to the working directory. It checks how
 * types, and the input fields of each type, are chosen per collection handle.
 */
package org.quamevex.app.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DCInputsReaderTest
{
    private static final String FORMS = "001_quamevex/config/input-forms.xml";

    @Test
    public void collectionsHaveTheirOwnTypesOrTheDefaultOnes() throws Exception
    {
        DCInputsReader reader = new DCInputsReader(FORMS);
        // Handle 123456789/2 has its own type list, while an unknown handle and null both fall
        // back to the default list.
        assertEquals(Arrays.asList("Thesis"), reader.getTypesListforCollection("123456789/2"));
        assertEquals(Arrays.asList("Article", "Book"), reader.getTypesListforCollection("123456789/99999"));
        assertEquals(Arrays.asList("Article", "Book"), reader.getTypesListforCollection(null));

        List<DCInput> book = reader.getInputs("123456789/99999", "Book").getInputs();
        assertEquals("dc_title", book.get(0).getFieldName());
        // Book's first field is required and the second is not; the third is checked by its label.
        assertTrue(book.get(0).isRequired());
        assertEquals("dc_contributor_author", book.get(1).getFieldName());
        assertFalse(book.get(1).isRequired());
        assertEquals("Publisher", book.get(2).getLabel());

        // Asking for a type the collection lacks gives an empty list rather than an exception.
        assertTrue("a type the collection lacks", reader.getInputs("123456789/2", "Book").getInputs().isEmpty());
    }

    @Test(expected = DCInputsReaderException.class)
    public void aMissingFileFails() throws Exception
    {
        // A missing forms file fails in the constructor.
        new DCInputsReader("001_quamevex/config/no-such-forms.xml");
    }
}
