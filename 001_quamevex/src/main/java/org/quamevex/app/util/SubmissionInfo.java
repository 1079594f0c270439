package org.quamevex.app.util;

import java.util.List;

import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.InProgressSubmission;

/**
* Class representing all of the information required to process a submission
*/
public class SubmissionInfo
{
	/** the submission */
    public InProgressSubmission submission;
	
	/** the step reached */
    public int stepReached;
	
	/** the field that needs more input boxes */
    public String moreBoxesFor;
	
	/** the field to jump to */
    public String jumpToField;
	
	/** fields that are required and are empty */
    public List missingFields;
	
	/** the bundle being worked on */
    public Bundle bundle;
	
	/** the bitstream being worked on */
    public Bitstream bitstream;
	
	/** number of metadata pages */
    public int numMetadataPages;

    /**
     * @return the submission, or null when there is none
     */
    public InProgressSubmission getSubmissionItem()
    {
        // This is null until a submission is set, so callers must check it before reading the item
        // or collection.
        return submission;
    }

    /**
     * @param field
     *            the field the page should jump to
     */
    public void setJumpToField(String field)
    {
        jumpToField = field;
    }

    /**
     * @param fields
     *            the names of the required fields that are empty
     */
    public void setMissingFields(List fields)
    {
        // The list itself is stored, not a copy, so later changes to it show up here.
        missingFields = fields;
    }
}
