/*
 * Ensures each tax category has at most one net tax algorithm. It first flags records in the batch
 * that repeat a category already seen. It then queries sitbs_nettaxalgo for stored algorithms in
 * the batch's categories, and flags a record when a different stored record already uses its
 * category.
 */
package kd.sit.sitbs.opplugin.web.nettaxalgo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NetTaxAlgoSaveValidator extends AbstractValidator {
    /**
     * Prefix for the tax category field paths; appending ".id" or ".name" gives the paths read
     * below.
     */
    public static final String TAX_CATEGORY = "taxcategory";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Set<Long> taxCategoryIds = new HashSet<>();
        Map<Long, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long catId = dataEntity.getDataEntity().getLong(TAX_CATEGORY + ".id");
            if (taxCategoryIds.contains(catId)) {
                String msg = String.format(Locale.ROOT, ResManager.loadKDString(
                        "个税种类[%s]重复设置净税收计算公式",
                        "NetTaxAlgoSaveValidator_1", "sit-sitbs-opplugin"),
                        dataEntity.getDataEntity().getString(TAX_CATEGORY + ".name")
                );
                // Uses addErrorMessage, not the fatal variant. The first record of each category
                // stays in the map and is the only one compared with stored rows.
                addErrorMessage(dataEntity, msg);
            } else {
                taxCategoryIds.add(catId);
                map.put(catId, dataEntity);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_nettaxalgo");
        QFilter filter = new QFilter(TAX_CATEGORY + ".id", "in", taxCategoryIds);
        DynamicObject[] storedAlgos = serviceHelper.query("id,taxcategory.id", new QFilter[]{filter});
        if (ArrayUtils.isNotEmpty(storedAlgos)) {
            for (DynamicObject storedAlgo : storedAlgos) {
                ExtendedDataEntity dataEntity = map.get(storedAlgo.get(TAX_CATEGORY + ".id"));
                // Comparing ids lets a record re-save itself. For example, batch record 5 with
                // category 10 meets stored record 5 and passes, while stored record 7 with
                // category 10 raises the error.
                if (dataEntity != null && dataEntity.getDataEntity().getLong("id") != storedAlgo.getLong("id")) {
                    String msg = String.format(Locale.ROOT, ResManager.loadKDString(
                                    "个税种类[%s]重复设置净税收计算公式","NetTaxAlgoSaveValidator_1", "sit-sitbs-opplugin"),
                            dataEntity.getDataEntity().getString(TAX_CATEGORY + ".name")
                    );
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
