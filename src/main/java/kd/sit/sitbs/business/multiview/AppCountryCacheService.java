/*
 * Looks up the currency configured for a country code in a relation entity named by the caller,
 * and returns the currency id as text. Nothing is stored between calls, and the single shared
 * instance has no fields that could change.
 */
package kd.sit.sitbs.business.multiview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 国家/地区应用信息服务（币别）
 */
public class AppCountryCacheService {

	private static final AppCountryCacheService INSTANCE = new AppCountryCacheService();

	private AppCountryCacheService() {
	}

	public static AppCountryCacheService getInstance() {
		return INSTANCE;
	}

	/**
	 * 取国家/地区在指定实体中所配置的币别。每次都按当前存储的数据查询，关系行变化后不会取到旧的币别。
	 *
	 * @param countryNumber 国家/地区编码
	 * @param entityName    存放国家/地区与币别关系的实体，如 sitbs_appcountryrel
	 * @return 币别ID（字符串）；国家/地区编码为空、没有对应行或对应行都未设币别时返回 null
	 */
	public String getCurrency(String countryNumber, String entityName) {
		if (HRStringUtils.isEmpty(countryNumber)) {
			return null;
		}
		// A new helper is built for each call, so the entity name may differ from call to call.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
		QFilter filter = new QFilter("country.number", "=", countryNumber);
		// Rows are taken in the order the query returns them; with a first row lacking a currency
		// and a second row holding currency id 7, the result is "7".
		DynamicObject[] rows = helper.query("id,country,currency", new QFilter[] {filter});
		for (DynamicObject row : rows) {
			long currencyId = row.getLong("currency.id");
			// 同一国家/地区有多行时取第一行设置了币别的
			if (currencyId != 0L) {
				return String.valueOf(currencyId);
			}
		}
		return null;
	}
}
