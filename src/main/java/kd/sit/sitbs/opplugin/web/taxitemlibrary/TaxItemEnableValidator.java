/*
 * Checks items being enabled for number or name clashes with items that are already audited and
 * enabled for China. It loads those items through TaxItemHelper, drops any whose id is in the
 * current batch, groups the rest by number and by name, and looks each entity up in both maps.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.taxitemlibrary.TaxItemHelper;

/**
 * description: 个税项目库启用额外重复校验
 */
public class TaxItemEnableValidator extends AbstractValidator{

	/**
	 * Rejects enabling an item whose number or name matches an audited, enabled item returned by
	 * TaxItemHelper for China. With no such items, every entity passes.
	 */
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<DynamicObject> allAuditedAndEnableTaxItems = TaxItemHelper.getAllAuditedAndEnableTaxItemsBy(SInsuranceConstants.COUNTRY_ID_CHINA);
		if (CollectionUtils.isEmpty(allAuditedAndEnableTaxItems)) {
			return;
		}
		// Removing the batch's own ids keeps an already enabled item from clashing with itself;
		// items within the batch are not compared with each other.
		Set<Long> excludeIdSet =
			Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
		List<DynamicObject> filterTaxItems =
			allAuditedAndEnableTaxItems.stream().filter(dy -> !excludeIdSet.contains(dy.getLong("id"))).collect(Collectors.toList());

		Map<String, List<DynamicObject>> numberMap =
			filterTaxItems.stream().collect(Collectors.groupingBy(ex -> ex.getString("number")));
		Map<String, List<DynamicObject>> nameMap =
			filterTaxItems.stream().collect(Collectors.groupingBy(ex -> ex.getString("name")));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String number = dynamicObject.getString("number");
			String name = dynamicObject.getString("name");
			// A number clash skips the name check, so each entity gets at most one message; for
			// example, an entity that matches a stored item on both number and name only reports
			// the number.
			if (!CollectionUtils.isEmpty(numberMap.get(number))) {
				this.addErrorMessage(dataEntity,
					ResManager.loadKDString("“编码” 值 “{0}” 已存在，无法启用。", "TaxItemEnableValidator_0",
						"sit-sitbs-opplugin", number));
				continue;
			}
			if (!CollectionUtils.isEmpty(nameMap.get(name))) {
				this.addErrorMessage(dataEntity,
					ResManager.loadKDString("“名称” 值 “{0}” 已存在，无法启用。", "TaxItemEnableValidator_1",
						"sit-sitbs-opplugin", name));
			}
		}
	}
}
