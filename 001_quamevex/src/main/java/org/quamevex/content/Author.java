/*
 * Holds an author's name with two counts, of items and of item bundles, each read and written only
 * through its getters and setters.
 */
package org.quamevex.content;

public class Author
{
    
    private String authorName = null;

    private int itemCount;

    private int itemBundleCount;

    public Author()
    {
        // The name starts as an empty string rather than null, so getAuthorName returns a non-null
        // value until setAuthorName is given null.
        authorName = new String();
        itemCount = 0;
        itemBundleCount = 0;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public void setAuthorName(String authorName)
    {
        this.authorName = authorName;
    }

    public int getItemBundleCount()
    {
        return itemBundleCount;
    }

    public void setItemBundleCount(int itemBundleCount)
    {
        this.itemBundleCount = itemBundleCount;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public void setItemCount(int itemCount)
    {
        this.itemCount = itemCount;
    }
}
