/*
 * Stand-in for the platform's ORM: only the id generator, served by the in-memory database.
 */
package kd.bos.orm;

import host.Database;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Unique, increasing ids, above every id stored so far. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Database.nextId();
        }
        return ids;
    }
}
