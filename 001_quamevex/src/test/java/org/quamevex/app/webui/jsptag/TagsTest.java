/*
 * Renders a LayoutTag around a DateTag and a SidebarTag on one MockPageContext and checks the HTML
 * written to the mock response. The calls follow a container's order: the layout's start tag, then
 * each child with the layout as parent, then the layout's body and end tag. The page writer is
 * flushed before the response text is read.
 */
package org.quamevex.app.webui.jsptag;

import static org.junit.Assert.*;

import org.junit.Test;
import org.quamevex.content.DCDate;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/** DateTag and SidebarTag in the LayoutTag page frame */
public class TagsTest
{
    @Test
    public void dateAndSidebarRenderInTheLayout() throws Exception
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(null, null, response);

        LayoutTag layout = new LayoutTag();
        layout.setPageContext(page);
        layout.setTitle("Tags");
        layout.doStartTag();

        DateTag date = new DateTag();
        date.setPageContext(page);
        date.setParent(layout);
        date.setDate(new DCDate("2020-03-04"));
        date.setNotime("true");
        // The date is written at once, before the layout's end tag writes its frame, so the page
        // output begins with "2020-03-04".
        date.doStartTag();

        SidebarTag sidebar = new SidebarTag();
        sidebar.setPageContext(page);
        sidebar.setParent(layout);
        sidebar.setBodyContent(new MockBodyContent("<b>side</b>", response));
        // The sidebar's body ends up in the layout's sidebar cell, right after the body cell.
        sidebar.doAfterBody();

        layout.setBodyContent(new MockBodyContent("<p>body</p>", response));
        layout.doEndTag();
        // Flushing moves the page writer's buffered text into the response, which is empty until
        // then.
        page.getOut().flush();
        String html = response.getContentAsString();
        assertTrue(html, html.startsWith("2020-03-04"));
        assertTrue(html, html.contains("<td><p>body</p></td><td class='sidebar'><b>side</b></td>"));
        assertTrue(html, html.contains("<h2>Tags</h2>"));
    }
}
