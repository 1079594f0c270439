/*
 * Exercises AuthorizeManager against the database through one Context per test, with a freshly
 * created EPerson as the current user and a bare bitstream row as the resource. Rights are set up
 * through group membership, through resourcepolicy rows written by addPolicy, by ResourcePolicy or
 * by raw SQL, and through an item's submitter column. Each test builds its own policies and then
 * checks both grants and refusals. The Context is aborted in tearDown.
 */
package org.quamevex.authorize;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.content.DSpaceObject;
import org.quamevex.content.Item;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.eperson.EPerson;
import org.quamevex.eperson.Group;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;

public class AuthorizeManagerTest
{
    private Context context;

    private EPerson user;

    /** A bitstream row, seen as a DSpaceObject */
    private DSpaceObject bitstream;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        user = EPerson.create(context);
        context.setCurrentUser(user);
        // The bitstream row is created directly with DatabaseManager. Its generated id is held in
        // a final local so the anonymous object below can return it.
        final int id = DatabaseManager.create(context, "bitstream").getIntColumn("bitstream_id");
        // This anonymous object gives the policy calls a resource of type BITSTREAM with the new
        // row's id and a null handle; no Bitstream object is loaded.
        bitstream = new DSpaceObject()
        {
            public int getType()
            {
                return Constants.BITSTREAM;
            }

            public int getID()
            {
                return id;
            }

            public String getHandle()
            {
                return null;
            }
        };
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void adminRights() throws Exception
    {
        // A newly created user, with authorization checks on, is expected to be neither an admin
        // nor a collection admin.
        assertFalse(AuthorizeManager.isAdmin(context));
        assertFalse(AuthorizeManager.isCollectionAdmin(context));
        // Ignoring authorization makes isAdmin report true. It is switched back off before the
        // next checks, so those checks measure real membership.
        context.setIgnoreAuthorization(true);
        assertTrue(AuthorizeManager.isAdmin(context));
        context.setIgnoreAuthorization(false);

        // Joining group 1 is expected to make the user an admin. An admin is expected to pass
        // DELETE on the bitstream even though no policy on it exists.
        Group.find(context, 1).addMember(user);
        assertTrue(AuthorizeManager.isAdmin(context));
        assertTrue(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.DELETE));

        // isCollectionAdmin is expected to find this raw resourcepolicy row, which names the user
        // directly through eperson_id with the type, resource and action numbers shown.
        DatabaseManager.updateQuery(context, "INSERT INTO resourcepolicy"
                + " (resource_type_id, resource_id, action_id, eperson_id) VALUES (3, 5, 11, ?)",
                user.getID());
        assertTrue(AuthorizeManager.isCollectionAdmin(context));
    }

    @Test
    public void groupPolicyGrantsItsMembersOnly() throws Exception
    {
        Group group = Group.create(context);
        group.addMember(user);
        // The READ policy is given to the group, not to the user, so the user's access depends on
        // being a member of that group.
        AuthorizeManager.addPolicy(context, bitstream, Constants.READ, group);

        assertTrue(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.READ));
        // A READ policy grants nothing for WRITE.
        assertFalse(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.WRITE));
        // The new current user is not in the group. authorizeAction, unlike
        // authorizeActionBoolean, is expected to throw AuthorizeException instead of returning
        // false.
        context.setCurrentUser(EPerson.create(context));
        try
        {
            AuthorizeManager.authorizeAction(context, bitstream, Constants.READ);
            fail("non-member authorized");
        }
        catch (AuthorizeException e)
        {
            // refused
        }
    }

    @Test
    public void policyOutsideItsDatesRefuses() throws Exception
    {
        ResourcePolicy policy = ResourcePolicy.create(context);
        policy.setResource(bitstream);
        policy.setAction(Constants.READ);
        policy.setGroup(Group.find(context, 0));
        // The end date is two days in the past (86400000 ms is one day). An expired policy is
        // expected to refuse READ.
        policy.setEndDate(new Date(System.currentTimeMillis() - 2 * 86400000L));
        policy.update();
        assertFalse(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.READ));

        // The end date is cleared, so only the start date two days ahead decides the result. A
        // start date in the future is also expected to refuse.
        policy.setEndDate(null);
        policy.setStartDate(new Date(System.currentTimeMillis() + 2 * 86400000L));
        policy.update();
        assertFalse(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.READ));

        // A start of now with no end date is expected to grant READ. This shows the group 0 policy
        // itself grants this user while it is within its dates.
        policy.setStartDate(new Date());
        policy.update();
        assertTrue(AuthorizeManager.authorizeActionBoolean(context, bitstream, Constants.READ));
    }

    @Test
    public void ownerIsTheItemsSubmitter() throws Exception
    {
        // The item row is written straight to the table with submitter_id set to the current user,
        // without going through submission. isOwner is expected to follow that column and to fail
        // for any other current user.
        TableRow row = DatabaseManager.create(context, "item");
        row.setColumn("submitter_id", user.getID());
        DatabaseManager.update(context, row);
        Item item = Item.find(context, row.getIntColumn("item_id"));

        assertTrue(AuthorizeManager.isOwner(context, item));
        context.setCurrentUser(EPerson.create(context));
        assertFalse(AuthorizeManager.isOwner(context, item));
    }

    @Test
    public void manageObjectsComeFromTheGroupsPolicies() throws Exception
    {
        // Only the first community's id is kept. The second community exists so that a correct
        // result has to pick that one community out.
        int community = DatabaseManager.create(context, "community").getIntColumn("community_id");
        DatabaseManager.create(context, "community");
        Group group = Group.create(context);
        group.addMember(user);
        // The policy names the group, not the user, so getManageObject is expected to reach the
        // community through the user's group membership, filtered by action 11 and resource type
        // 4.
        DatabaseManager.updateQuery(context, "INSERT INTO resourcepolicy (resource_type_id,"
                + " resource_id, action_id, epersongroup_id) VALUES (4, ?, 11, ?)",
                community, group.getID());

        ArrayList managed = AuthorizeManager.getManageObject(context, user, 11, 4);
        assertEquals(1, managed.size());
        assertEquals(community, ((DSpaceObject) managed.get(0)).getID());
        // The same action with type 3 finds nothing, because the only policy is on type 4.
        assertTrue(AuthorizeManager.getManageObject(context, user, 11, 3).isEmpty());
    }

    @Test
    public void getPoliciesWithoutAdminKeepsTheSubmittersOwn() throws Exception
    {
        // One policy is added for the user through addPolicy. A second one is inserted raw with
        // source '1' and the numbers shown.
        AuthorizeManager.addPolicy(context, bitstream, Constants.READ, user);
        DatabaseManager.updateQuery(context, "INSERT INTO resourcepolicy (resource_type_id,"
                + " resource_id, action_id, epersongroup_id, source) VALUES (0, ?, 0, 0, '1')",
                bitstream.getID());

        // The one-argument getPolicies returns both policies. Passing false is expected to leave
        // out one of them, so the count drops from 2 to 1.
        assertEquals(2, AuthorizeManager.getPolicies(context, bitstream).size());
        assertEquals(1, AuthorizeManager.getPolicies(context, bitstream, false).size());
    }
}
