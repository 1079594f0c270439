package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.app.webui.submit.JSPStepManager;
import org.quamevex.app.webui.submit.step.JSPDescribeStepExt;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.Context;
import org.quamevex.submit.step.DescribeStepExt;

/**
 * The submission of an item, as far as the repository has its steps: the
 * describe step. A request with the parameter "collection" (a collection id)
 * starts a submission to that collection; any other works on the user's
 * newest workspace item. GET shows the step's page (parameter select_doctype
 * picks a document type); POST stores the page's values, then shows the page
 * again when required fields are missing, else the review page.
 */
public class SubmissionServlet extends DSpaceServlet
{
    protected void doDSGet(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        SubmissionInfo subInfo = openSubmission(context, request, response);
        if (subInfo != null)
        {
            // When openSubmission returns null it has already shown the error page, so nothing is
            // done here.
            new JSPDescribeStepExt().doPreProcessing(context, request, response, subInfo);
        }
    }

    protected void doDSPost(Context context, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        SubmissionInfo subInfo = openSubmission(context, request, response);
        if (subInfo == null)
        {
            return;
        }
        JSPDescribeStepExt step = new JSPDescribeStepExt();
        // Processing stores the page's values. Its status then decides whether the page is shown
        // again.
        int status = DescribeStepExt.doProcessing(request, subInfo);
        step.doPostProcessing(context, request, response, subInfo, status);
        // the step shows no page when it is done
        if (request.getAttribute("submission.info") == null)
        {
            // JSPStepManager.showJSP sets "submission.info" for every step page. If the attribute
            // is absent, post-processing showed no page, which includes status 2 with no error
            // fields, and the review page follows.
            JSPStepManager.showJSP(request, response, subInfo,
                    step.getReviewJSP(context, request, response, subInfo));
        }
    }

    /**
     * Open the submission: a new workspace item in the collection given, else
     * the user's newest one.
     *
     * @return the submission, or null when there is none (the integrity
     *         error page is shown)
     */
    private SubmissionInfo openSubmission(Context context,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, SQLException,
            AuthorizeException
    {
        SubmissionInfo subInfo = new SubmissionInfo();
        // Every request that names a collection creates a new workspace item, and that includes a
        // POST.
        Collection collection = Collection.find(context, UIUtil.getIntParameter(request, "collection"));
        if (collection != null)
        {
            subInfo.submission = WorkspaceItem.create(context, collection, false);
            return subInfo;
        }
        // Without a collection, the last of the user's workspace items is used.
        WorkspaceItem[] mine = WorkspaceItem.findByEPerson(context, context.getCurrentUser());
        if (mine.length == 0)
        {
            // Null tells the caller to stop, because this error page has already been shown.
            JSPManager.showIntegrityError(request, response);
            return null;
        }
        subInfo.submission = mine[mine.length - 1];
        return subInfo;
    }
}
