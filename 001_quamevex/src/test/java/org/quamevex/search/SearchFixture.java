package org.quamevex.search;

import java.io.ByteArrayInputStream;

import org.quamevex.content.Bitstream;
import org.quamevex.content.Collection;
import org.quamevex.content.ContentFixture;
import org.quamevex.content.Item;
import org.quamevex.content.WorkspaceItem;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.workflow.WorkflowManager;

/**
 * Content for the search and browse tests, indexed in a folder of its own
 * (dspace.dir is pointed there; restore() sets it back): Top / Sub / Coll
 * holds "Water quality in rivers" (Chen, Wei; 2019-05-01; Article; with a
 * file) and "Water supply planning" (Lin, Mei; 2020; Thesis); Top / Other
 * holds "Mountain water" (Wang, Hao; 2020-11).
 */
public class SearchFixture
{
    public ContentFixture f;
    public Collection other;
    public Item rivers;
    public Item supply;
    public Item mountain;
    private String oldDir;

    public SearchFixture(Context context, String dspaceDir) throws Exception
    {
        // The old value is kept for restore(); callers must call restore() when done, as the
        // search tests do in tearDown.
        oldDir = ConfigurationManager.getProperty("dspace.dir");
        ConfigurationManager.setProperty("dspace.dir", dspaceDir);
        // Authorization stays off on the caller's context after construction.
        context.setIgnoreAuthorization(true);
        f = new ContentFixture(context);
        // Other sits under Top, so a search scoped to Top sees all three items.
        other = f.top.createCollection();
        other.setMetadata("name", "Other");
        other.update();
        rivers = install(context, f.coll, "Water quality in rivers", "Chen, Wei", "2019-05-01", "Article", true);
        supply = install(context, f.coll, "Water supply planning", "Lin, Mei", "2020", "Thesis", false);
        mountain = install(context, other, "Mountain water", "Wang, Hao", "2020-11", null, false);
    }

    public Item install(Context context, Collection coll, String title, String creator,
            String date, String type, boolean withFile) throws Exception
    {
        WorkspaceItem wi = WorkspaceItem.create(context, coll, false);
        wi.getItem().addMetadata("dc", "title", "", "en_US", title);
        wi.getItem().addMetadata("dc", "creator", "", "en_US", creator);
        // Date and type carry no language, unlike title and creator.
        wi.getItem().addMetadata("dc", "date", "", null, date);
        // Mountain gets no type.
        if (type != null)
        {
            wi.getItem().addMetadata("dc", "type", "", null, type);
        }
        if (withFile)
        {
            // Only rivers gets a file in ORIGINAL, so it alone matches the bundle and full-text
            // searches.
            Bitstream b = wi.getItem().createBundle("ORIGINAL").createBitstream(
                    new ByteArrayInputStream("%PDF-test".getBytes("UTF-8")));
            b.setName("paper.pdf");
            b.update();
        }
        // The tests search right after, so the returned item is expected to be installed and
        // indexed already.
        return WorkflowManager.startWithoutNotify(context, wi);
    }

    /** Set dspace.dir back */
    public void restore()
    {
        ConfigurationManager.setProperty("dspace.dir", oldDir);
    }
}
