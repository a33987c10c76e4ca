/*
 * The in-memory database of the stand-in platform: tables by entity name, rows keyed by their Long id.
 * Rows go in and come out as deep copies, so a caller's object is never the stored one.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public class Database {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();

    private static long lastId = 100000L;

    /** Empties every table. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Copies of the rows of a table, in the order they were first stored. */
    public static synchronized List<DynamicObject> rows(String entityName) {
        List<DynamicObject> rows = new ArrayList<>();
        TABLES.getOrDefault(entityName, new LinkedHashMap<>()).values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    public static synchronized Map<String, List<DynamicObject>> tables() {
        Map<String, List<DynamicObject>> tables = new TreeMap<>();
        TABLES.keySet().forEach(name -> tables.put(name, rows(name)));
        return tables;
    }

    /** Inserts or replaces the row by its id; a row without an id (or with 0) gets a new one first. */
    public static synchronized void store(String entityName, DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = nextId();
            row.set("id", id);
        }
        TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>()).put(id, row.copy(entityName));
    }

    public static synchronized void remove(String entityName, long id) {
        TABLES.getOrDefault(entityName, new LinkedHashMap<>()).remove(id);
    }

    /** A new id, above every id handed out or stored so far. */
    public static synchronized long nextId() {
        for (Map<Long, DynamicObject> table : TABLES.values()) {
            for (Long id : table.keySet()) {
                lastId = Math.max(lastId, id);
            }
        }
        return ++lastId;
    }
}
