/*
 * Stand-in for the platform's reference check of base data, over the in-memory database: an id is
 * referenced when a stored row of any other entity holds a nested object with that id, at any depth,
 * entry rows included.
 */
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class BaseDataRefrenceChecker {

    /** The referenced ones of the ids (String or Long), keyed by the id as Long. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrence(MainEntityType entityType, Object[] ids) {
        Set<Long> wanted = new HashSet<>();
        for (Object id : ids) {
            if (id != null && !id.toString().trim().isEmpty()) {
                wanted.add(Long.valueOf(id.toString().trim()));
            }
        }
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> table : Database.tables().entrySet()) {
            if (table.getKey().equals(entityType.getName())) {
                continue;
            }
            for (DynamicObject row : table.getValue()) {
                collect(row.getValues().values(), wanted, table.getKey(), result);
            }
        }
        return result;
    }

    private static void collect(Iterable<?> values, Set<Long> wanted, String refEntityName,
        Map<Object, BaseDataCheckRefrenceResult> result) {
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                DynamicObject nested = (DynamicObject) value;
                long id = nested.getLong("id");
                if (wanted.contains(id)) {
                    result.putIfAbsent(id, new BaseDataCheckRefrenceResult(refEntityName));
                }
                collect(nested.getValues().values(), wanted, refEntityName, result);
            } else if (value instanceof DynamicObjectCollection) {
                collect((DynamicObjectCollection) value, wanted, refEntityName, result);
            }
        }
    }
}
