package org.quamevex.app.webui.util;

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
}
