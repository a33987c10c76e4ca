/*
 * Answers three questions about tax items by querying stored rows through HRBaseServiceHelper. It
 * finds which items an app's tax task snapshots reference, which items of a country are audited
 * and enabled, and which tax categories income items already hold. The snapshot query loads the
 * nested entry path in one read, and collectIds walks that path recursively into one id set. Each
 * method builds its own helper and filters, so the methods share no state and can be called in any
 * order.
 */
package kd.sit.sitbs.business.taxitemlibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

/**
 * description: 个税项目库查询帮助类
 */
public class TaxItemHelper {

	/**
	 * 个税项目实体
	 */
	private static final String TAX_ITEM = "sitbs_taxitem";

	/**
	 * 个税任务快照实体名的后缀。每个国家/地区的应用有自己的快照实体：应用编码 + 后缀，
	 * 如中国应用 itc 的快照为 itc_taxtasksnapshot。
	 */
	private static final String TAX_TASK_SNAPSHOT_SUFFIX = "_taxtasksnapshot";

	/**
	 * 个税任务快照中个税项目所在的位置（唯一定义处）：快照按个税种类分行（分录 taxtasksnapent，
	 * 每行有 taxcategory、expression），每行的子分录 taxitemsnapent 逐行记录该种类用到的个税项目 taxitem。
	 */
	private static final String[] SNAPSHOT_TAX_ITEM_PATH = {"taxtasksnapent", "taxitemsnapent", "taxitem"};

	/**
	 * 已审核状态
	 */
	private static final String STATUS_AUDITED = "C";

	private TaxItemHelper() {
	}

	/**
	 * 查询某应用下所有个税任务快照中引用到的个税项目
	 *
	 * @param appNumber 国家/地区关联的应用编码
	 * @return 个税项目ID集合；应用编码为空或没有快照时为空集合
	 */
	public static Set<Long> getAllTaxItemsReferredInTaxTaskSnapShot(String appNumber) {
		Set<Long> taxItemIds = new HashSet<>(16);
		if (HRStringUtils.isEmpty(appNumber)) {
			return taxItemIds;
		}
		// The snapshot entity depends on the app, so each call builds its own helper from the app
		// number plus the suffix.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(appNumber + TAX_TASK_SNAPSHOT_SUFFIX);
		// Joining the path gives taxtasksnapent.taxitemsnapent.taxitem, so one query fetches each
		// snapshot with both entry levels; the empty filter array selects every snapshot.
		DynamicObject[] snapShots = helper.query("id," + String.join(".", SNAPSHOT_TAX_ITEM_PATH), new QFilter[0]);
		for (DynamicObject snapShot : snapShots) {
			collectIds(snapShot, 0, taxItemIds);
		}
		return taxItemIds;
	}

	/**
	 * 沿 SNAPSHOT_TAX_ITEM_PATH 逐层走过分录，收集末级引用的ID
	 */
	private static void collectIds(DynamicObject current, int level, Set<Long> ids) {
		String name = SNAPSHOT_TAX_ITEM_PATH[level];
		// Levels 0 and 1 name entry collections and recurse into each of their rows; level 2, the
		// last path element, reads taxitem.id from the current sub-entry row. Zero ids are
		// skipped, and the set drops duplicates across rows and snapshots.
		if (level == SNAPSHOT_TAX_ITEM_PATH.length - 1) {
			long id = current.getLong(name + ".id");
			if (id != 0L) {
				ids.add(id);
			}
			return;
		}
		DynamicObjectCollection entries = current.getDynamicObjectCollection(name);
		for (DynamicObject entry : entries) {
			collectIds(entry, level + 1, ids);
		}
	}

	/**
	 * 查询某国家/地区下已审核且已启用的个税项目
	 *
	 * @param countryId 国家/地区ID
	 * @return 个税项目（含 id、number、name）
	 */
	public static List<DynamicObject> getAllAuditedAndEnableTaxItemsBy(long countryId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(TAX_ITEM);
		QFilter filter = new QFilter("country.id", "=", countryId);
		filter.and(new QFilter("status", "=", STATUS_AUDITED));
		filter.and(new QFilter("enable", "=", YesOrNoEnum.YES.getCode()));
		// Arrays.asList is fixed-size, so the rows are copied into an ArrayList that callers can
		// add to or remove from.
		return new ArrayList<>(Arrays.asList(helper.query("id,number,name", new QFilter[] {filter})));
	}

	/**
	 * 查询已被所得项目（incomeitem 为“是”）占用的个税种类
	 *
	 * @param excludedItemIds 不计入的个税项目ID（本次保存的个税项目自身）
	 * @return 已有所得项目的个税种类ID集合
	 */
	public static Set<Long> getAllTaxCategoryMapHasIncomeItem(Set<Long> excludedItemIds) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(TAX_ITEM);
		QFilter filter = new QFilter("incomeitem", "=", YesOrNoEnum.YES.getCode());
		// With no ids to exclude, the filter selects every income item.
		if (excludedItemIds != null && !excludedItemIds.isEmpty()) {
			filter.and(new QFilter("id", "not in", excludedItemIds));
		}
		DynamicObject[] taxItems = helper.query("id,taxcategories.fbasedataid", new QFilter[] {filter});
		Set<Long> taxCategoryIds = new HashSet<>(16);
		for (DynamicObject taxItem : taxItems) {
			for (DynamicObject taxCategory : taxItem.getDynamicObjectCollection("taxcategories")) {
				// Each taxcategories row is a multi-select entry whose fbasedataid is the
				// category; zero ids are skipped, and the set keeps a category only once when
				// several items share it.
				long taxCategoryId = taxCategory.getLong("fbasedataid.id");
				if (taxCategoryId != 0L) {
					taxCategoryIds.add(taxCategoryId);
				}
			}
		}
		return taxCategoryIds;
	}
}
