/*
 * Stand-in for the sit platform layer's record of what an import changes on rows already stored.
 * An operation is an import when its option carries importtag_of_datasource.
 */
package kd.sit.sitbp.business.importutil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import static kd.sit.sitbp.business.util.ModifyNotAllowedHelper.idOrValue;

public class ImportFieldChangedService {

    private final ExtendedDataEntity[] rows;

    private ImportFieldChangedService(ExtendedDataEntity[] rows) {
        this.rows = rows;
    }

    /** Null unless the operation is an import. */
    public static ImportFieldChangedService createInstanceForImport(OperateOption option, ExtendedDataEntity[] rows) {
        if (option == null || !option.tryGetVariableValue("importtag_of_datasource", new RefObject<>())) {
            return null;
        }
        return new ImportFieldChangedService(rows);
    }

    /** True when a listed path differs from the stored row of the same id (or, without id, number). */
    public boolean checkFixedFieldChangedWhenImport(ExtendedDataEntity row, Collection<String> fields) {
        DynamicObject dy = row.getDataEntity();
        DynamicObject stored = stored(dy);
        return stored != null && fields.stream()
            .anyMatch(field -> !Objects.equals(idOrValue(dy.get(field)), idOrValue(stored.get(field))));
    }

    /** The stored rows of this import whose country is China (1000001), by id. */
    public Map<Long, DynamicObject> getImportDyMapForChina() {
        Map<Long, DynamicObject> result = new HashMap<>();
        Arrays.stream(rows).map(row -> stored(row.getDataEntity()))
            .filter(stored -> stored != null && stored.getLong("country.id") == 1000001L)
            .forEach(stored -> result.put(stored.getLong("id"), stored));
        return result;
    }

    private static DynamicObject stored(DynamicObject dy) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(dy.getDataEntityType().getName());
        if (dy.getLong("id") != 0L) {
            return helper.loadSingle(dy.getLong("id"));
        }
        return dy.getString("number") == null ? null : helper.queryOne("id", new QFilter("number", "=", dy.getString("number")));
    }
}
