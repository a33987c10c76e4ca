/*
 * Blocks deleting personal-tax items that earlier tax tasks referenced. For each entity with a
 * country, it finds that country's app and loads the item ids referenced in that app's tax-task
 * snapshots. It caches them per country id in taxItemIdsInSnapShotMap so later entities of that
 * country reuse the set. An entity whose id is in the set gets an error.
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
 * 个税项目删除校验器。
 *
 */
public class TaxItemDeleteValidator extends AbstractValidator {

	/**
	 * 按国家或地区缓存的在个税任务快照数据中被引用到的个税项目Id
	 */
	private final Map<Long, Set<Long>> taxItemIdsInSnapShotMap = new HashMap<>(16);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			long id = dynamicObject.getLong("id");
			DynamicObject country = dynamicObject.getDynamicObject("country");
			// Entities without a country are not checked.
			if (country != null) {
				long countryId = country.getLong("id");
				if (!taxItemIdsInSnapShotMap.containsKey(countryId)) {
					// 该国家或地区关联的应用不存在时，不需要进行下面删除个税项目数据判断了
					DynamicObject appInfo = GetAppInfoService.getInstance().queryAppInfoByCountryId(countryId);
					// With no app for the country, nothing is cached, so the next entity of that
					// country repeats this lookup; such entities pass.
					if (appInfo == null) {
						continue;
					}
					String appId = appInfo.getString("app.number");
					// 获取到该国家和地区下个税任务快照关联的个税项目
					Set<Long> taxItemsInTaxTaskSnapShot = TaxItemHelper.getAllTaxItemsReferredInTaxTaskSnapShot(appId);
					taxItemIdsInSnapShotMap.put(countryId, taxItemsInTaxTaskSnapShot);
				}
				// 新增时删除无意义
				if (id == 0L) {
					continue;
				}
				if (taxItemIdsInSnapShotMap.get(countryId).contains(id)) {
					String msg = ResManager.loadKDString("此个税项目已在以往的个税任务中使用，无法删除。",
							"TaxItemDeleteValidator_0", "sit-sitbs-opplugin");
					this.addErrorMessage(dataEntity, msg);
				}
			}
		}
	}
}
