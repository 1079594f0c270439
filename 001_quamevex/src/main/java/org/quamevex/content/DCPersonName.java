package org.quamevex.content;

/**
 * This class is an encapsulation of a person name element of a dublin core
 * metadata field.
 *
 */
public class DCPersonName
{
    private String lastName;

    private String firstNames;

    public DCPersonName()
    {
        lastName = "";
        firstNames = "";
    }

    /**
     * Parses "Last, First" or space-separated names; null or blank input leaves both parts empty.
     * "J. Smith" collapses to "J.Smith", a single token.
     */
    public DCPersonName(String rawValue)
    {
        lastName = "";
        firstNames = "";

        String strFirst = "";
        String strLast = "";

        if (rawValue != null)
        {
            // join initials separated by a space, e.g. "J. R." becomes "J.R."
            rawValue = rawValue.replace(". ", ".");
            rawValue = rawValue.trim();
        }

        if ( (rawValue == null) || (rawValue.equals("")) )
        {
            // nothing to parse
        }
        else
        {

            int commaIndex = rawValue.indexOf(',');

            if (commaIndex == -1)
            {
                // no comma, so split the name on spaces

                int intSpaceIndex = rawValue.indexOf(' ');

                // A single token has no last name; it goes entirely into firstNames.
                if ( intSpaceIndex < 0 )
                {
                    // a single name is stored as the first names
                    commaIndex = rawValue.length();
                    firstNames = rawValue;
                }
                else
                {
                    // Names of four or more parts hit the default case and leave both fields
                    // empty; strLast stays empty, so no swap below applies.
                    String strNames[] = rawValue.split(" ");


                    switch ( strNames.length )
                    {
                        // "John Smith" gives firstNames "John", lastName "Smith".
                        case 2:
                            firstNames = strNames[0];
                            lastName = strNames[1];
                             strFirst = strNames[0];
            				strLast = strNames[1];
                            break;
                        // "Mary Ann Smith" gives firstNames "Mary Ann", lastName "Smith".
                        case 3:
                            firstNames = strNames[0] + " "+ strNames[1];
                            lastName = strNames[2];

                            
        				     strFirst = strNames[0] + " "+ strNames[1];
            				 strLast = strNames[2];
        				     
        				     
                            break;  
                     		            
                        default:
                        
                        break;

                    }
                    
                    // if the last part looks like initials, the name was
                    // given surname first, so swap the parts
                    if ( strLast.length() == 1 && strLast.matches("[A-Z]") ){
						// a single initial
						firstNames = strLast;
						lastName = strFirst;    
                    }
				        
				     // "Smith JR" gives lastName "Smith", firstNames "JR".
				     if ( strLast.length() == 2 && strLast.matches("[A-Z][A-Z]") ){
						// two initials
						firstNames = strLast;
						lastName = strFirst;    
                    }
                    
                    // "Smith J. R." first becomes "Smith J.R.", which gives lastName "Smith",
                    // firstNames "J.R.".
                    if ( strLast.matches("([A-Z][.-]+)+[A-Z]?") ){
						// initials with dots or hyphens, like "J.-F."
						firstNames = strLast;
						lastName = strFirst;    
                    }

                }                
            }
            else
            {
            
            
                // The space after the comma is dropped: "Smith, John" gives firstNames "John".
                lastName = rawValue.substring(0, commaIndex);
                if (rawValue.length() > (commaIndex + 1))
                {
                    firstNames = rawValue.substring(commaIndex + 1).trim();
                }
                else
                {
                    firstNames = "";
                }
            }
        }
    }

    public DCPersonName(String lastNameIn, String firstNamesIn)
    {
        lastName = lastNameIn;
        firstNames = firstNamesIn;
    }

    public String toString()
    {
        StringBuffer out = new StringBuffer();
        // An empty last name yields an empty string even when first names are set.
        if (!"".equals(lastName))
        {
            out.append(lastName);
            if (!firstNames.equals(""))
            {
                out.append(", ").append(firstNames);
            }
        }

        return out.toString();
    }

    public String getFirstNames()
    {
        // The two-argument constructor can store null; the getters turn it into "".
        return (firstNames == null ? "" : firstNames);
    }

    public String getLastName()
    {
        return (lastName == null ? "" : lastName);
    }
    
    /**
     *  Provide the standard used format for names.
     **/
    public String DCNameFormat(){
    	// "Smith" and "John" give "Smith, John"; with no last name only firstNames is returned,
    	// which also covers both being empty.
    	String strTemp = lastName+", "+ firstNames;
    	
    
    	if ( lastName.equals("") && firstNames.equals("") )
    	{
    	    strTemp = "";
    	}
    	
        if ( lastName.equals("") )
        {
            strTemp = firstNames;
        }
    	
    	return strTemp;
    }
    
}
