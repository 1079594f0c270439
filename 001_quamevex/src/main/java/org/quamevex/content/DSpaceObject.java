package org.quamevex.content;

/**
 * Abstract class representing the various objects in the system of which the
 * content is made up: collections; communities; items; and bitstreams.
 *
 */
public abstract class DSpaceObject {
   /**
    * Get the type of this object, found in Constants
    *
    * @return type of this object
    */
   public abstract int getType();

   /**
    * Get the internal ID (database primary key) of this object
    *
    * @return internal ID of object
    */
   public abstract int getID();

   /**
    * Get the Handle of this object. This may return <code>null</code>
    *
    * @return the Handle of the object if it has one, <code>null</code>
    *         otherwise
    */
   public abstract String getHandle();
}
