/*
 * Checks whether all of a tax item's categories are the single preset category held in
 * NORMAL_SALARY_TAX_CATEGORY_ID, looping over the multi-select rows.
 */
package kd.sit.sitbs.business.taxitemlibrary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;

/**
 * description: 个税项目库校验帮助类
 */
public class TaxLibraryHelper {

	/**
	 * 个税种类“正常工资薪金所得”的ID（预置数据）
	 */
	private static final long NORMAL_SALARY_TAX_CATEGORY_ID = 1010L;

	private TaxLibraryHelper() {
	}

	/**
	 * 校验个税种类（多选基础资料，每行的 fbasedataid 为个税种类）是否全部为“正常工资薪金所得”
	 *
	 * @param taxCategories 个税项目的个税种类
	 * @return 至少有一个种类且全部为“正常工资薪金所得”时为 true；没有种类时为 false
	 */
	public static boolean validateTaxCategory(DynamicObjectCollection taxCategories) {
		if (CollectionUtils.isEmpty(taxCategories)) {
			return false;
		}
		for (DynamicObject taxCategory : taxCategories) {
			// The first row with a different id, including a zero id, makes the result false at
			// once.
			if (NORMAL_SALARY_TAX_CATEGORY_ID != taxCategory.getLong("fbasedataid.id")) {
				return false;
			}
		}
		return true;
	}
}
