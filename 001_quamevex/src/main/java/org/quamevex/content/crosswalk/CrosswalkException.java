package org.quamevex.content.crosswalk;

/**
 * A failure while turning outside metadata into the metadata of an object.
 */
public class CrosswalkException extends Exception
{
}
