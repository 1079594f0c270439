package org.quamevex.content;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;
import org.quamevex.core.LogManager;
import org.quamevex.eperson.Group;
import org.quamevex.handle.HandleManager;
import org.quamevex.history.HistoryManager;
import org.quamevex.storage.rdbms.DatabaseManager;
import org.quamevex.storage.rdbms.TableRow;
import org.quamevex.storage.rdbms.TableRowIterator;

/**
 * A community class, grouping a set of communities.
 *
 */
public class CommunityClass extends DSpaceObject {
	
	/** log4j category */
	private static Logger log = Logger.getLogger(CommunityClass.class);

	/** The Context this community belongs to */
	private Context ourContext;

	/** The table row corresponding to this community */
	private TableRow communityClassRow;

	/** logo bitstream */
	private Bitstream logo;

	/** The Handle for this community */
	private String handle;

	/** Type of community class objects, for handles and policies */
	public static final int TYPE = 8;

	/**
	 * Construct a community class object from a database row.
	 * 
	 * @param context
	 *            the context this object exists in
	 * @param row
	 *            the corresponding row in the database
	 */
	public CommunityClass(Context context, TableRow row) throws SQLException {
		// Registering in the context cache means later find and findAll calls with this id in the
		// same context return this object.
		ourContext = context;
		communityClassRow = row;
		handle = HandleManager.findHandle(context, this);
		// now cache the community class itself
		context.cache(this, row.getIntColumn("id"));
	}

	/**
	 * Get a community class from the database.
	 * 
	 * @param context
	 *            DSpace context object
	 * @param id
	 *            ID of the community class
	 * 
	 * @return the community class, or null if the ID is invalid.
	 */
	public static CommunityClass find(Context context, int id) throws SQLException {
		// First check the cache
		CommunityClass fromCache = (CommunityClass) context.fromCache(CommunityClass.class, id);

		// A cache hit returns the shared instance without a query, so changes made through it are
		// visible to every holder in this context.
		if (fromCache != null) {
			return fromCache;
		}

		TableRow row = DatabaseManager.find(context, "communityClass", id);

		// An unknown id yields null rather than an exception; callers must check.
		if (row == null) {
			if (log.isDebugEnabled()) {
				log.debug(LogManager.getHeader(context, "find_communityClass", "not_found,class_id=" + id));
			}

			return null;
		} else {
			if (log.isDebugEnabled()) {
				log.debug(LogManager.getHeader(context, "find_communityClass", "class_id=" + id));
			}

			return new CommunityClass(context, row);
		}
	}

	/**
	 * create a new community class
	 * 
	 */
	public static CommunityClass create(CommunityClass parent, Context context) throws SQLException,
			AuthorizeException {
		// Admins pass without any parent check; everyone else needs ADD on the parent.
		if (!AuthorizeManager.isAdmin(context) && !AuthorizeManager.authorizeActionBoolean(context, parent, Constants.ADD)) {
			throw new AuthorizeException("Only administrators can create communities");
		}

		// The row and object must exist before the handle is created, because the handle is bound
		// to the new object.
		TableRow row = DatabaseManager.create(context, "communityClass");
		CommunityClass c = new CommunityClass(context, row);
		c.handle = HandleManager.createHandle(context, c);
		// Set Anonymous group READ policy
		Group anonymousGroup = Group.find(context, 0);
		// The new class gets a READ policy for group 0; the policy takes effect only once update()
		// stores it.
		ResourcePolicy myPolicy = ResourcePolicy.create(context);
		myPolicy.setResource(c);
		myPolicy.setAction(Constants.READ);
		myPolicy.setGroup(anonymousGroup);
		myPolicy.update();

		// Log the event
		HistoryManager.saveHistory(context, c, 1, // ADD
				context.getCurrentUser(), context.getExtraLogInfo());

		log.info(LogManager.getHeader(context, "create_communityClass", "class_id=" + row.getIntColumn("id")) + ",handle="
				+ c.handle);
 
		return c;
	}




	/**
	 * 
	 * Find all communityClass
	 * 
	 * @param context
	 *            Context object (must not be <code>null</code>)
	 * 
	 * @return the all communityClass, ordered by seq.
	 * 
	 * @throws SQLException
	 */
	public static CommunityClass[] findAll(Context context) throws SQLException {
		// The join with community2class returns only classes linked to at least one community, and
		// the grouping returns each such class once; ties on seq fall back to id for a stable
		// order.
		TableRowIterator tri = DatabaseManager.queryTable(context, "communityClass",
				"SELECT a.* "
				+ " FROM communityClass a , community2class b "
				+ " where a.id=b.class_id "
				+ " group by a.id "
				+ " ORDER BY a.seq,a.id");

		
		
		List communityClasses = new ArrayList();

		// Cached instances are reused; a new object is built, and so cached, only on a miss.
		while (tri.hasNext()) {
			TableRow row = tri.next();

			// First check the cache
			CommunityClass fromCache = (CommunityClass) context.fromCache(CommunityClass.class, row.getIntColumn("id"));

			if (fromCache != null) {
				communityClasses.add(fromCache);
			} else {
				communityClasses.add(new CommunityClass(context, row));
			}
		}

		// The iterator is closed only after all rows are read; an exception in the loop skips this
		// close.
		tri.close();

		CommunityClass[] communityClassArray = new CommunityClass[communityClasses.size()];
		communityClassArray = (CommunityClass[]) communityClasses.toArray(communityClassArray);

		return communityClassArray;
	}

	/**
	 * Get the internal ID of this community class.
	 * 
	 * @return the internal identifier
	 */
	public int getID() {
		return communityClassRow.getIntColumn("id");
	}

	/**
	 * Get the Handle of the community. This may return <code>null</code>
	 * 
	 * @return Handle of the community, or null if it doesn't have one
	 */
	public String getHandle() {
		return handle;
	}

	/**
	 * Get a metadata value
	 * 
	 * @param field
	 *            the field name.  Metadata fields are lower case
	 * 
	 * @return the metadata value, or null if there is no such field
	 */
	public String getMetadata(String field) {
		// Field names are column names of the communityClass row.
		return communityClassRow.getStringColumn(field);
	}

	/**
	 * Set a metadata value
	 * 
	 * @param field
	 *            the metadata field name
	 * @param value The new value of the metadata field
	 */
	public void setMetadata(String field, String value) {
		// Only the row held by this object is changed.
		communityClassRow.setColumn(field, value);
	}

	/**
	 * Get the logo for the community. Returns <code>null</code>
	 * if there is no logo.
	 * 
	 * @return the logo, or null
	 */
	public Bitstream getLogo() {
		return logo;
	}

	/**
	 * Get the communities belonging to this community class. Throws an
	 * SQLException because creating a community class object won't
	 * load in all its communities.
	 * 
	 * @return the communities in this community class
	 */
	public Community[] getCommunities() throws SQLException {
		// Get the community table rows
		List communities = new ArrayList();

		// Links come from community2class; the result is ordered by community_id and is an empty
		// array when none are linked.
		TableRowIterator tri = DatabaseManager.queryTable(ourContext, "community",
		" SELECT community.* "
		+ " FROM community, community2class "
		+ " WHERE community2class.community_id=community.community_id "
		+ " AND community2class.class_id= ? "
		+ " ORDER BY community_id ",getID());
		
		while (tri.hasNext()) {
			TableRow row = tri.next();

			// First check the cache
			Community fromCache = (Community) ourContext.fromCache(Community.class, row.getIntColumn("community_id"));
			if (fromCache != null) {
				communities.add(fromCache);
			} else {
				communities.add(new Community(ourContext, row));
			}
		}

		tri.close();

		Community[] communityArray = new Community[communities.size()];
		communityArray = (Community[]) communities.toArray(communityArray);

		return communityArray;
	}
	
	
	/**
	 * Get the collections this community class contains.
	 * 
	 * @return the collections in this community class
	 */
	public Collection[] getCollections() throws SQLException {
		// Get the collection table rows
		List collections = new ArrayList();

		// Collections are reached through the communities of this class, so a collection mapped to
		// several of them appears once per such community.
		TableRowIterator tri = DatabaseManager.queryTable(ourContext, "collection",
		" SELECT collection.* "
		+ " FROM collection, community2collection, community2class "
		+ " WHERE community2collection.collection_id=collection.collection_id "
		+ " AND community2class.community_id=community2collection.community_id "
		+ " AND community2class.class_id= ? "
		+ " ORDER BY collection.name ",getID());

		while (tri.hasNext()) {
			TableRow row = tri.next();

			// First check the cache
			Collection fromCache = (Collection) ourContext.fromCache(Collection.class, row.getIntColumn("collection_id"));
			if (fromCache != null) {
				collections.add(fromCache);
			} else {
				collections.add(new Collection(ourContext, row));
			}
		}

		tri.close();

		Collection[] collectionArray = new Collection[collections.size()];
		collectionArray = (Collection[]) collections.toArray(collectionArray);

		return collectionArray;
	}

	/**
	 * Create a new collection within this community.
	 * 
	 * @return the newly created collection
	 */
	public Collection createCollection() throws SQLException,
			AuthorizeException {
		// addCollection checks ADD again; both checks use this class.
		AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);

		Collection c = Collection.create(ourContext);

		addCollection(c);

		return c;
	}

	/**
	 * Add an existing collection to the community.
	 * 
	 * @param c
	 *            collection to add
	 */
	public void addCollection(Collection c) throws SQLException,
			AuthorizeException {
		// Check authorisation
		AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);

		log.info(LogManager.getHeader(ourContext, "add_collection",
				"community_id=" + getID() + ",collection_id=" + c.getID()));

		// Find out if the relationship already exists
		TableRowIterator tri = DatabaseManager.queryTable(ourContext,
				"community2collection",
				"SELECT * FROM community2collection WHERE " +
				"community_id= ? AND collection_id= ? ",
				getID(),c.getID());

		// A mapping is inserted only if none exists, so adding the same collection twice leaves
		// one row.
		if (!tri.hasNext()) {
			TableRow mappingRow = DatabaseManager.create(ourContext,
					"community2collection");
			mappingRow.setColumn("community_id", getID());
			mappingRow.setColumn("collection_id", c.getID());

			DatabaseManager.update(ourContext, mappingRow);
		}

		tri.close();
	}
	
	
	
	

	/**
	 * Create a new community class and add it as a child of this one.
	 * 
	 * @return the newly created subcommunity
	 */
	public CommunityClass createSubcommunityClass() throws SQLException,
			AuthorizeException {
		
		// create() checks ADD on this class as parent as well, so both checks must pass.
		AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);
		CommunityClass c = CommunityClass.create(this, ourContext);
		addSubcommunityClass(c);
		return c;
	}

	/**
	 * Add an exisiting community to be a subcommunity of this community.
	 * 
	 * @param c
	 *            child community
	 */
	public void addSubcommunityClass(CommunityClass c) throws SQLException,
			AuthorizeException {
		// Check authorisation
		AuthorizeManager.authorizeAction(ourContext, this, Constants.ADD);

		log.info(LogManager.getHeader(ourContext, "add_subcommunity",
				"parent_comm_id=" + getID() + ",child_comm_id=" + c.getID()));

		// Find out if the relationship already exists
		TableRowIterator tri = DatabaseManager.queryTable(ourContext,
				"community2community",
				"SELECT * FROM community2community WHERE " +
				"parent_comm_id= ? AND child_comm_id= ? ",
				getID(),c.getID());

		// As in addCollection, an existing parent/child pair is left as is and not duplicated.
		if (!tri.hasNext()) {
			TableRow mappingRow = DatabaseManager.create(ourContext,
					"community2community");
			mappingRow.setColumn("parent_comm_id", getID());
			mappingRow.setColumn("child_comm_id", c.getID());

			DatabaseManager.update(ourContext, mappingRow);
		}

		tri.close();
	}
	
	
	

	/**
	 * Remove a collection from the community. This may result in the collection
	 * being deleted, if the collection is not in any other communities.
	 * 
	 * @param c
	 *            Collection to remove
	 */
	public void removeCollection(Collection c) throws SQLException,
			AuthorizeException, IOException {
		AuthorizeManager.authorizeAction(ourContext, this, Constants.REMOVE);

		log.info(LogManager
				.getHeader(ourContext, "remove_collection", "community_id=" + getID() + ",collection_id=" + c.getID()));

		// Remove the mapping
		DatabaseManager.updateQuery(ourContext,
				"DELETE FROM community2collection WHERE " +
				"community_id= ? AND collection_id= ? ",
				getID(),c.getID());

		// Find out if the collection was an orphan
		TableRowIterator tri = DatabaseManager.query(ourContext,
				"SELECT * FROM community2collection WHERE collection_id= ? ",
				c.getID());

		// If the collection doesn't belong to another community, we must add
		// privileges to delete the collection, then delete it
		if (!tri.hasNext()) {
			// The mapping was deleted before this check, so the query counts only links to other
			// communities; the grants go to the current user.
			AuthorizeManager.addPolicy(ourContext, c, Constants.READ, ourContext.getCurrentUser());
			AuthorizeManager.addPolicy(ourContext, c, Constants.DELETE, ourContext.getCurrentUser());
			c.delete();
		}

		tri.close();
	}

	/**
	 * Two community classes are equal if they have the same ID
	 */
	public boolean equals(Object other) {
		// Equality rests on the ID alone; a null or non-CommunityClass argument gives false.
		if (!(other instanceof CommunityClass)) {
			return false;
		}

		return (this.getID() == ((CommunityClass) other).getID());
	}

	/**
	 * Get the type of this object, TYPE, as Constants has none for a class
	 * 
	 * @return type of this object
	 */
	public int getType() {
		return TYPE;
	}

	
	
	/**
	 * 
	 * Count total items in a community class , from Community
	 * @return int
	 * @throws SQLException
	 */
	public int countItems() throws SQLException {
		  // Sums the per-community counts over getCommunities(); a class with no communities gives
		  // zero.
		  int total=0;
		  Community[] comm=getCommunities();
		  for( int i=0;i<comm.length;i++){
			  total += comm[i].getItemCnt();
		  }
		  
		  return total;
	  }
	
	
	
	/**
	 * 
	 * Count total items with bundle in a community class, from Community
	 * @return int
	 * @throws SQLException
	 */
	public int countItemsWithBundle() throws SQLException {
		  // Same loop as countItems, summing getItemCntBundle() instead.
		  int total=0;
		  Community[] comm=getCommunities();
		  for( int i=0;i<comm.length;i++){
			  total += comm[i].getItemCntBundle();
		  }
		  
		  return total;
	  }
	
}
