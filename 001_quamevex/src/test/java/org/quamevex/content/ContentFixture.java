package org.quamevex.content;

import java.io.ByteArrayInputStream;

import org.quamevex.core.Context;
import org.quamevex.workflow.WorkflowManager;

/**
 * Builds content for the tests: community "Top" with sub-community "Sub"
 * holding collection "Coll", and installed items.
 */
public class ContentFixture
{
    public Community top;
    public Community sub;
    public Collection coll;

    public ContentFixture(Context context) throws Exception
    {
        // A null parent makes Top a top-level community.
        top = Community.create(context, null);
        top.setMetadata("name", "Top");
        // Each name is stored with update; ItemTest expects the full path "Top / Sub / Coll".
        top.update();
        sub = Community.create(context, top);
        sub.setMetadata("name", "Sub");
        sub.update();
        coll = sub.createCollection();
        coll.setMetadata("name", "Coll");
        coll.update();
    }

    /** A workspace item in the collection with a title, a creator and a date */
    public WorkspaceItem submit(Context context, String title, String creator,
            String date) throws Exception
    {
        WorkspaceItem wi = WorkspaceItem.create(context, coll, false);
        wi.getItem().addMetadata("dc", "title", "", "en_US", title);
        wi.getItem().addMetadata("dc", "creator", "", "en_US", creator);
        wi.getItem().addMetadata("dc", "date", "", "en_US", date);
        return wi;
    }

    /** An installed item, with the file paper.pdf ("%PDF-test") when asked */
    public Item install(Context context, String title, boolean withFile)
            throws Exception
    {
        // Every installed item gets the same creator and date, which the findDuplicate test relies
        // on.
        WorkspaceItem wi = submit(context, title, "Chen, Wei", "2020");
        if (withFile)
        {
            Bitstream b = wi.getItem().createBundle("ORIGINAL").createBitstream(
                    new ByteArrayInputStream("%PDF-test".getBytes("UTF-8")));
            b.setName("paper.pdf");
            b.update();
        }
        // The workflow runs without notification and returns the installed item.
        return WorkflowManager.startWithoutNotify(context, wi);
    }
}
