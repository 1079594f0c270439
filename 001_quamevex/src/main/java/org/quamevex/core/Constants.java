package org.quamevex.core;

/**
 * Type and action codes.
 */
public class Constants
{
    /** Type of bitstream objects */
    public static final int BITSTREAM = 0;

    /** Type of bundle objects */
    public static final int BUNDLE = 1;

    /** Type of item objects */
    public static final int ITEM = 2;

    /** Type of collection objects */
    public static final int COLLECTION = 3;

    /** Type of community objects */
    public static final int COMMUNITY = 4;

    /** Action of reading, viewing or downloading */
    public static final int READ = 0;

    /** Action of changing an object */
    public static final int WRITE = 1;

    /** Action of deleting an object */
    public static final int DELETE = 2;

    /** Action of adding something to a container */
    public static final int ADD = 3;

    /** Action of removing something from a container */
    public static final int REMOVE = 4;

    /** Action of administering an object */
    public static final int ADMIN = 11;

    /** Names of the actions, by action code */
    public static final String[] actionText = { "READ", "WRITE", "DELETE",
            "ADD", "REMOVE", "", "", "", "", "", "", "ADMIN" };
}
