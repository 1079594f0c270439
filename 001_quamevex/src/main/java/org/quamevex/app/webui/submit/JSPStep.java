package org.quamevex.app.webui.submit;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.core.Context;

/**
 * The web side of a submission step: the page shown before the step's
 * processing, the page shown after it, and the step's review page.
 */
public abstract class JSPStep
{
    /**
     * Show the step's page.
     */
    public abstract void doPreProcessing(Context context,
            HttpServletRequest request, HttpServletResponse response,
            SubmissionInfo subInfo) throws ServletException, IOException,
            SQLException, AuthorizeException;

    /**
     * Show what follows the step's processing: the page again when the
     * processing asks for it, else nothing.
     *
     * @param status
     *            the status of the processing; 1 = show the page again, 2 =
     *            required fields are missing
     */
    public abstract void doPostProcessing(Context context,
            HttpServletRequest request, HttpServletResponse response,
            SubmissionInfo subInfo, int status) throws ServletException,
            IOException, SQLException, AuthorizeException;

    /**
     * @return the page that reviews what the step gathered
     */
    public abstract String getReviewJSP(Context context,
            HttpServletRequest request, HttpServletResponse response,
            SubmissionInfo subInfo);
}
