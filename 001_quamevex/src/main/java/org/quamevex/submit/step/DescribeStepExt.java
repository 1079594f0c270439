package org.quamevex.submit.step;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.quamevex.app.util.DCInput;
import org.quamevex.app.util.DCInputSet;
import org.quamevex.app.util.DCInputsReader;
import org.quamevex.app.util.DCInputsReaderException;
import org.quamevex.app.util.SubmissionInfo;
import org.quamevex.app.webui.util.UIUtil;
import org.quamevex.content.Item;
import org.quamevex.core.I18nUtil;

/**
 * Processing of the describe step, where the fields follow a document type:
 * the values posted from the metadata page are stored on the item, and the
 * required fields are checked.
 */
public class DescribeStepExt
{
    /** Status: the values are stored and the required fields filled in */
    public static final int STATUS_COMPLETE = 0;

    /** Status: required fields are empty; getErrorFields names them */
    public static final int STATUS_MISSING_REQUIRED_FIELDS = 2;

    /** Request attribute with the names of the empty required fields */
    private static final String ERROR_FIELDS = "submission.error.fields";

    /**
     * @return the names of the required fields that doProcessing found
     *         empty in this request (DCInput.getFieldName)
     */
    public static List<String> getErrorFields(HttpServletRequest request)
    {
        // Before doProcessing has run in this request, this returns an empty list.
        List<String> fields = (List<String>) request.getAttribute(ERROR_FIELDS);
        return (fields == null) ? new ArrayList<String>() : fields;
    }

    /**
     * @param formFileName
     *            the path of an input forms file
     * @return the reader of the file
     */
    public static DCInputsReader getInputsReader(String formFileName)
            throws DCInputsReaderException
    {
        return new DCInputsReader(formFileName);
    }

    /**
     * Store the values of the metadata page on the item: the document type
     * (parameter select_doctype) as dc.type, and each field of that type
     * (parameter DCInput.getFieldName), replacing the item's values. The
     * input form used is left in the request attribute submission.inputs.
     *
     * @return STATUS_MISSING_REQUIRED_FIELDS when required fields are empty,
     *         else STATUS_COMPLETE
     */
    public static int doProcessing(HttpServletRequest request,
            SubmissionInfo subInfo) throws ServletException, SQLException
    {
        Item item = subInfo.getSubmissionItem().getItem();
        String doctype = request.getParameter("select_doctype");
        DCInputSet form;
        try
        {
            // The forms file follows the session locale. The input set follows the collection
            // handle and the posted document type, which may be null.
            form = getInputsReader(I18nUtil.getInputFormsFileName(UIUtil.getSessionLocale(request)))
                    .getInputs(subInfo.getSubmissionItem().getCollection().getHandle(), doctype);
        }
        catch (DCInputsReaderException e)
        {
            throw new ServletException(e);
        }
        // Without select_doctype, the item's dc.type is left untouched.
        if (doctype != null)
        {
            item.clearMetadata("dc", "type", null, Item.ANY);
            item.addMetadata("dc", "type", null, null, doctype);
        }
        List<String> missing = new ArrayList<String>();
        for (DCInput input : form.getInputs())
        {
            String value = request.getParameter(input.getFieldName());
            // Each field of the form is cleared first. A missing or blank parameter therefore
            // removes the item's earlier values for that field.
            item.clearMetadata(input.getSchema(), input.getElement(), input.getQualifier(), Item.ANY);
            // A value of only whitespace counts as empty. Stored values are trimmed, so " x " is
            // stored as "x".
            if (value != null && value.trim().length() > 0)
            {
                item.addMetadata(input.getSchema(), input.getElement(), input.getQualifier(), null, value.trim());
            }
            else if (input.isRequired())
            {
                // A blank required field is reported as missing, and its earlier value is already
                // gone.
                missing.add(input.getFieldName());
            }
        }
        // This is set even when the list is empty, so getErrorFields always reflects this request.
        request.setAttribute(ERROR_FIELDS, missing);
        request.setAttribute("submission.inputs", form);
        return missing.isEmpty() ? STATUS_COMPLETE : STATUS_MISSING_REQUIRED_FIELDS;
    }
}
