/*
 * Collects the ids of all records being deleted and asks CombinePageCfgHelper once which of them
 * are used. Each used record fails with a message listing the referencing scheme numbers.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.business.multiview.CombinePageCfgHelper;

import org.apache.commons.lang.StringUtils;

public class PageRegDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // A set, so an id appearing twice in the batch is sent to the helper only once.
        Set<String> pageRegIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String operateRowId = dataEntity.getString("id");
            pageRegIds.add(operateRowId);
        }
        Map<String, List<String>> usedPageRegIds = CombinePageCfgHelper.getUsedPageRegIds(pageRegIds);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String pageRegId = dataEntity.getString("id");
            List<String> numbers = usedPageRegIds.get(pageRegId);
            // An id missing from the helper's map has no list, so its record passes.
            if (null != numbers) {
                String tips = ResManager.loadKDString(
                        "该页面已被多视图方案引用，请先到多视图方案中移除再操作！多视图方案编码为：",
                        "PageRegDeleteValidator_0", "sit-sitbs-opplugin");
                // Example: numbers ["M01", "M02"] become "M01,M02", appended directly after the
                // tip text.
                String numMsg = StringUtils.join(numbers, ",");
                addFatalErrorMessage(extendedDataEntity, tips + numMsg);
            }
        }
    }
}
