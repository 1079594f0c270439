/*
 * Handles the body of a sidebar custom tag that must sit inside a LayoutTag. After the body is
 * evaluated, a style of "left" writes it directly to the enclosing writer, wrapped in table-cell
 * markup. Any other style passes the body text to the ancestor LayoutTag through setSidebar.
 */
package org.quamevex.app.webui.jsptag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class SidebarTag extends BodyTagSupport
{
    /**
     * Compared case-sensitively with "left"; the empty default takes the setSidebar path.
     */
    private String style = "";

 /**
 * @param v The style to set.
 */
public void setStyle(String v)
{
    this.style = v;
}

/**
 * @return Returns the style
 */
public String getStyle()
{
    return style;
}

public int doAfterBody()
            throws JspException
    {
        // Find the ancestor LayoutTag (must be there!)
        LayoutTag tag = (LayoutTag)TagSupport.findAncestorWithClass(this, LayoutTag.class);
        if(tag == null)
        {
            throw new JspException("Sidebar tag must be in an enclosing Layout tag");
        }

                // The markup starts with a closing td, so it needs a sidebar cell already open in
                // the output; it then opens the contents cell.
                if("left".equals(this.style))
                {
                    String html="";
                    html+="<div id ='loggedin'></div>";
                    html+=getBodyContent().getString()+"</td>";
                    html+="<td class='pageContents' width='100%'>";
                    html+="<div id ='locationBar2'></div>";
                    html+="<script language='JavaScript'>\n";
                    // Copies the contents of the locationBar element into locationBar2 and empties
                    // the original, but only when locationBar exists.
                    html+="if(document.getElementById('locationBar')) {document.getElementById('locationBar2').innerHTML=document.getElementById('locationBar').innerHTML;\ndocument.getElementById('locationBar').innerHTML='';}\n";
                    html+="</script>\n";
                       try
            {
                    this.getPreviousOut().print(html);
            }
            catch(IOException ie)
            {
                throw new JspException(ie);
            }
}
       
        if(!"left".equals(this.style)){
        tag.setSidebar(getBodyContent().getString());
        }
        // Returning SKIP_BODY means the body is evaluated only once.
        return SKIP_BODY;
    }
}
