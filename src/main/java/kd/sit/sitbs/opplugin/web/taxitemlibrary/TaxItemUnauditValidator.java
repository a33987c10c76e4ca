/*
 * Blocks unaudit of tax items that are already referred to in tax task snapshots. For each entity
 * with a country, it finds the country's scheme and loads the set of tax item ids used in that
 * scheme's snapshots. It adds an error when the entity's id is in that set. The set is cached per
 * country in the validator's map. Entities with no country, or whose country has no scheme, pass
 * without error.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.taxitemlibrary.TaxItemHelper;

/**
 * @description 税项目库反审核
 */
public class TaxItemUnauditValidator extends AbstractValidator {

    // 按国家缓存其方案下个税任务快照中已使用的税项
    private final Map<Long, Set<Long>> taxItemIdsInSnapShotMap = new HashMap<>(16);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long id = dynamicObject.getLong("id");
            DynamicObject country = dynamicObject.getDynamicObject("country");
            if (country != null) {
                long countryId = country.getLong("id");
                // A country with no scheme is never put in the map, so the scheme lookup repeats
                // for each later entity of that country.
                if (!taxItemIdsInSnapShotMap.containsKey(countryId)) {
                    DynamicObject appInfo = GetAppInfoService.getInstance().queryAppInfoByCountryId(countryId);
                    if (appInfo == null) {
                        // 方案不存在
                        continue;
                    }
                    String appId = appInfo.getString("app.number");
                    // 该方案下所有使用中的个税任务中的税项
                    Set<Long> taxItemsInTaxTaskSnapShot = TaxItemHelper.getAllTaxItemsReferredInTaxTaskSnapShot(appId);
                    // 将该方案的使用中的所有税项缓存
                    taxItemIdsInSnapShotMap.put(countryId, taxItemsInTaxTaskSnapShot);
                }
                // 如果被使用，则无法反审核
                if (id != 0 && taxItemIdsInSnapShotMap.get(countryId).contains(id)) {
                    // 被使用
                    String msg = ResManager.loadKDString("此个税项目已在以往的个税任务中使用，无法反审核。",
                        "TaxItemUnauditValidator_0", "sit-sitbs-opplugin");
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
