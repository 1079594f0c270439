package org.quamevex.app.webui.submit;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.app.webui.util.JSPManager;

/**
 * Shows the pages of the submission steps.
 */
public class JSPStepManager
{
    /**
     * Show a page of a submission step, with the submission in the request
     * attribute submission.info.
     *
     * @param jsp
     *            the path of the page
     */
    public static void showJSP(HttpServletRequest request,
            HttpServletResponse response, SubmissionInfo subInfo, String jsp)
            throws ServletException, IOException
    {
        // This is set before forwarding so the page can read the submission. SubmissionServlet
        // also tests the attribute to learn that a page was shown.
        request.setAttribute("submission.info", subInfo);
        JSPManager.showJSP(request, response, jsp);
    }
}
