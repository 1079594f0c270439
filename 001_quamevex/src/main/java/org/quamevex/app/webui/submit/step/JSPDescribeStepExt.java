package org.quamevex.app.webui.submit.step;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.util.DCInputsReaderException;
import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.app.webui.submit.JSPStep;
import org.quamevex.app.webui.submit.JSPStepManager;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.Collection;
import org.quamevex.content.DCValue;
import org.quamevex.core.Context;
import org.quamevex.core.I18nUtil;
import org.quamevex.core.LogManager;
import org.quamevex.submit.step.DescribeStepExt;

/**
 * Web UI for the describe step, where the input fields shown depend on a document type. That type
 * can be chosen on the page, taken from the item, or taken from the collection's configured types.
 */
public class JSPDescribeStepExt extends JSPStep
{
    /** JSP to display the metadata editing page */
    private static final String DISPLAY_JSP = "/submit/edit-metadata.jsp";

    /** JSP to display the metadata editing page after the item has been
     * reviewed */
    private static final String REVIEW_JSP = "/submit/review-metadata.jsp";

    /** log4j logger */
    private static Logger log = Logger.getLogger(JSPDescribeStepExt.class);

    public JSPDescribeStepExt() throws ServletException
    {
    }

    /**
     * Take over a document type chosen by the user, if any, and display
     * the metadata editing page.
     * 
     * @param context
     *            current DSpace context
     * @param request
     *            current servlet request object
     * @param response
     *            current servlet response object
     * @param subInfo
     *            submission info object
     */
	@Override
	public void doPreProcessing(Context context, HttpServletRequest request,
			HttpServletResponse response, SubmissionInfo subInfo)
			throws ServletException, IOException, SQLException,
			AuthorizeException
	{
            // A type picked on the page is stored as a request attribute so that showEditMetadata
            // uses it instead of the item's own dc.type value.
            String doctype = request.getParameter("select_doctype");
            if ( doctype != null )
                request.setAttribute("submission.doctype", doctype);
            showEditMetadata(context, request, response, subInfo);
        }

    /**
     * Check that the required metadata fields have been filled in.
     * <P>
     * If there are any required metadata fields that haven't been entered,
     * redisplay the metadata entry page.
     * 
     * @param context
     *            current DSpace context
     * @param request
     *            current servlet request object
     * @param response
     *            current servlet response object
     * @param subInfo
     *            submission info object
     * @param status
     *            Status from processing page (result of processing user reply)
     */
    @Override
    public void doPostProcessing(Context context, HttpServletRequest request,
                                 HttpServletResponse response, SubmissionInfo subInfo, int status)
                            throws ServletException, IOException,
                                   SQLException, AuthorizeException {
        // Get the which button the user pressed
        String buttonPressed = UIUtil.getSubmitButton(request, "submit_next");

        // Without a submission item there is nothing to work on
        if (subInfo.getSubmissionItem() == null) {
            // Report an integrity error and stop

            log.warn(LogManager.getHeader(context, "integrity_error", UIUtil
                    .getRequestLogInfo(request)));
            JSPManager.showIntegrityError(request, response);

            // Returning here is required, because every later path calls showEditMetadata, which
            // reads the collection from the submission item.
            return;
        }

        // Status 1 and any button whose name contains "remove" both redisplay the page. If no
        // button is found, the name defaults to "submit_next".
        if (status == 1 ||
            buttonPressed.indexOf("remove") > -1)
        {
            // A previous problem occurred and we have to generate a page 
            // to allow the user to fix it.
            showEditMetadata(context, request, response, subInfo);
        } else if (status == DescribeStepExt.STATUS_MISSING_REQUIRED_FIELDS)
        {
            // The user pressed next but there were some missing fields
            // We will now have to generate a page showing the missing fields
            List<String> missingFields =  DescribeStepExt.getErrorFields(request);
            
            if (missingFields.size() > 0) {
                // The user didn't enter all the required fields so 
                // store a list of the missing fields and get the first of
                // them so we can focus the page on it.
                subInfo.setJumpToField(missingFields.get(0));
                subInfo.setMissingFields(missingFields);
            
                // Turn the error field and the information we need
                // into attributes and regenerate the metadata page

                showEditMetadata(context, request, response, subInfo);
            }
        } 
	}

    /**
     * Display the metadata entry page with the inputs for the current
     * document type.
     * 
     * @param context
     *            current DSpace context
     * @param request
     *            current servlet request object
     * @param response
     *            current servlet response object
     * @param subInfo
     *            submission info object
     */
    private void showEditMetadata(Context context, HttpServletRequest request,
                                  HttpServletResponse response, SubmissionInfo subInfo)
                           throws SQLException, ServletException, IOException
    {
        // set the language
        Locale sessionLocale = UIUtil.getSessionLocale(request);
        // The input forms file is chosen by the session locale, so labels and inputs follow the
        // user's language.
        String formFileName = I18nUtil.getInputFormsFileName(sessionLocale);
        // collection the item is submitted to
        Collection c = subInfo.getSubmissionItem().getCollection();
        try
        {
            List<String> listoftypes = DescribeStepExt.getInputsReader(formFileName).getTypesListforCollection(c
                    .getHandle());
            request.setAttribute("submission.types", listoftypes);
            String doctype = (String) request
                    .getAttribute("submission.doctype");
            // The type is chosen in this order: the type picked on the page, then the item's first
            // dc.type value, then the collection's first configured type, and finally an empty
            // string when none of these exist.
            if (doctype == null)
            {
                // get the type out of the item
                DCValue[] values = subInfo.getSubmissionItem().getItem()
                        .getMetadata("dc", "type", null, "*");
                if (values.length > 0)
                    doctype = values[0].value;
                else if (listoftypes.size() > 0)
                    doctype = listoftypes.get(0);
                else
                    doctype = "";

            }
            // This must run after the type is resolved, because the inputs are looked up by both
            // collection handle and type.
            request.setAttribute("submission.inputs", DescribeStepExt
                    .getInputsReader(formFileName).getInputs(c.getHandle(),
                            doctype));
        }
        catch (DCInputsReaderException e)
        {
            // A failure to read the input forms is wrapped so that it fits this method's declared
            // exceptions.
            throw new ServletException(e);
        }

        // The page is shown only after all the request attributes it reads have been set.
        JSPStepManager.showJSP(request, response, subInfo, DISPLAY_JSP);
    }

    @Override
    public String getReviewJSP(Context context, HttpServletRequest request,
                               HttpServletResponse response, SubmissionInfo subInfo)
    {
        // The same review page is returned whatever the arguments are.
        return REVIEW_JSP;
    }
}
