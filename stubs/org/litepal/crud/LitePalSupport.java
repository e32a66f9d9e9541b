// Stand-in for LitePal's LitePalSupport (org.litepal.crud): the base of the models; one row per object.
package org.litepal.crud;

public class LitePalSupport {
    /** The row id; 0 while the object is not stored. */
    transient long baseObjId;

    /** Inserts the object, or updates its row when it is already stored. Returns false on failure. */
    public boolean save() {
        return DataHandler.save(this);
    }

    /** Deletes the object's row; returns the number of rows deleted. */
    public int delete() {
        return DataHandler.delete(this);
    }
}
