/*
 * Stand-in for the sit platform layer's reference check of a batch of base data.
 */
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefrenceChecker;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;

public class BaseDataRefCheckUtil {

    /** Each row whose id a stored row of another entity refers to, mapped to the message. */
    public static Map<ExtendedDataEntity, String> getErrDataEntityAndMsgMap(ExtendedDataEntity[] rows, String msg) {
        Map<ExtendedDataEntity, String> result = new HashMap<>();
        if (rows.length == 0) {
            return result;
        }
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i].getDataEntity().getLong("id");
        }
        String entityName = rows[0].getDataEntity().getDataEntityType().getName();
        Map<Object, BaseDataCheckRefrenceResult> referenced =
            BaseDataRefrenceChecker.checkRefrence(EntityMetadataCache.getDataEntityType(entityName), ids);
        for (ExtendedDataEntity row : rows) {
            if (referenced.containsKey(row.getDataEntity().getLong("id"))) {
                result.put(row, msg);
            }
        }
        return result;
    }
}
