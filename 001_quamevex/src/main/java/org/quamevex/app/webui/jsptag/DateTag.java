/*
 * JSP tag that prints a DCDate through UIUtil.displayDate and shows the time part unless the
 * notime attribute is set.
 */
package org.quamevex.app.webui.jsptag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.content.DCDate;

public class DateTag extends TagSupport
{

    private DCDate date;
    
    private boolean displayTime = true;

    public DCDate getDate()
    {
        return date;
    }

    public void setDate(DCDate d)
    {
        date = d;
    }

    public String getNotime()
    {
    	return (displayTime ? "false" : "true");
    }

    /**
     * Any call turns the time off whatever value is passed, so notime="false" still hides it.
     */
    public void setNotime(String dummy)
    {
    	displayTime = false;
    }
    
    public int doStartTag() throws JspException
    {
        String toDisplay = UIUtil.displayDate(date, displayTime, true); 
        try
        {
            pageContext.getOut().print(toDisplay);
        }
        catch (IOException ie)
        {
            throw new JspException(ie);
        }

        // SKIP_BODY means any body inside the tag is ignored.
        return SKIP_BODY;
    }
}
