/*
 * Stand-in for the sit platform layer's check of fields that may not change once a row is stored.
 */
package kd.sit.sitbp.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ModifyNotAllowedHelper {

    /**
     * For each row already stored (same entity, same id) whose listed fields differ from the stored
     * ones, the message naming those fields.
     */
    public static Map<DynamicObject, String> checkFieldNotAllowedModify(List<DynamicObject> dys, List<String> fields) {
        Map<DynamicObject, String> result = new HashMap<>();
        for (DynamicObject dy : dys) {
            DynamicObject stored = dy.getLong("id") == 0L ? null : new HRBaseServiceHelper(dy.getDataEntityType().getName())
                .loadSingle(dy.getLong("id"));
            if (stored == null) {
                continue;
            }
            StringJoiner changed = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            for (String field : fields) {
                if (!Objects.equals(idOrValue(dy.get(field)), idOrValue(stored.get(field)))) {
                    changed.add(field);
                }
            }
            if (changed.length() > 0) {
                result.put(dy, changed + " 不允许修改。");
            }
        }
        return result;
    }

    /** A nested object by its id, anything else by its text. */
    public static String idOrValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return value == null ? null : value.toString();
    }
}
