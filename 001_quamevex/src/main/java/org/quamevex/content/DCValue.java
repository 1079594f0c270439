package org.quamevex.content;

/**
 * A single value, in Java representation.
 * 
 * 
 */
public class DCValue
{
	/** Defining the element for this value */
	public String element;

	/** Defining the qualifier for this value */
	public String qualifier;

	/** The value for this value */
	public String value;

	/** Defining the language for this value */
	public String language;
	
	/** The schema for this value */
	public String schema;
}
