package org.quamevex.content;

/**
 * An item being submitted, not yet in the archive.
 */
public interface InProgressSubmission
{
    /**
     * @return the item being submitted
     */
    Item getItem();

    /**
     * @return the collection the item is submitted to
     */
    Collection getCollection();
}
