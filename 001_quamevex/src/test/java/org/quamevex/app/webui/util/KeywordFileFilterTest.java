/*
 * With no keyword, KeywordFileFilter lets every file through. Once a keyword is set, it must
 * appear in the file's own name, in any case, so a matching parent directory alone does not pass.
 */
package org.quamevex.app.webui.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class KeywordFileFilterTest
{
    @Test
    public void acceptsNamesContainingTheKeywordIgnoringCase()
    {
        KeywordFileFilter filter = new KeywordFileFilter();
        assertTrue(filter.accept(new File("paper.pdf")));
        filter.setKeyword("Thesis");
        assertTrue(filter.accept(new File("/tmp/THESIS/my_thesis_2009.pdf")));
        assertFalse(filter.accept(new File("/tmp/thesis/paper.pdf")));
    }
}
