/*
 * Sends a plain GET to the replace-metadata admin servlet. It expects a forward to the form page
 * and a non-empty MetadataField array under the dc.types request attribute, for the form to list
 * the fields.
 */
package org.quamevex.app.webui.servlet.admin;

import static org.junit.Assert.*;

import org.junit.Test;
import org.quamevex.content.MetadataField;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ReplaceMetadataFieldServletTest
{
    @Test
    public void showsTheFormWithTheMetadataFields() throws Exception
    {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ir-admin/replace-metadata");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new ReplaceMetadataFieldServlet().service(request, response);

        assertEquals("/ir-admin/replace-metadata-data.jsp", response.getForwardedUrl());
        MetadataField[] types = (MetadataField[]) request.getAttribute("dc.types");
        assertTrue(types.length > 0);
    }
}
