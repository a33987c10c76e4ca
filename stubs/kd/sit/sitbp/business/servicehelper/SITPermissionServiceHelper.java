/*
 * Stand-in for the sit platform layer's permission service. Users and roles are not rebuilt: every
 * org permission is granted and no country is withheld. Which base data an org may use is data, and is
 * computed: base data is valid for a row when its create org is the row's org.
 */
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class SITPermissionServiceHelper {

    public static boolean hasOrgPermission(long orgId, String appNumber, String entityName, String permItem) {
        return true;
    }

    /** Null: no restriction by country. */
    public static Set<Long> getCountrySetByPermItem(String appNumber, String entityName, String permItem) {
        return null;
    }

    /**
     * The ids of the base data referenced in baseDataField (in each row of entryName, or on the entity
     * when it is null) whose createorg is the entity's orgField.
     */
    public static Set<Long> getValidBaseDataEntityIds(List<DynamicObject> entities, String orgField,
        String baseDataField, String entryName) {
        Set<Long> valid = new HashSet<>();
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong(orgField + ".id");
            List<DynamicObject> rows = new ArrayList<>();
            if (entryName == null) {
                rows.add(entity);
            } else {
                rows.addAll(entity.getDynamicObjectCollection(entryName));
            }
            for (DynamicObject row : rows) {
                DynamicObject baseData = row.getDynamicObject(baseDataField);
                if (baseData != null && baseData.getLong("createorg.id") == orgId) {
                    valid.add(baseData.getLong("id"));
                }
            }
        }
        return valid;
    }
}
