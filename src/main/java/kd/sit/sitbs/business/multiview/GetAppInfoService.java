/*
 * Finds the app-country relation row for a country id through a singleton that has no mutable
 * state. The row comes back with the app number, country and currency fields loaded, so callers
 * can read app.number directly.
 */
package kd.sit.sitbs.business.multiview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * description: 国家/地区与应用关系查询服务
 * <p>
 * 每个国家/地区的应用记录在应用国家关系（sitbs_appcountryrel）中，一行对应一个国家/地区，
 * 带有应用（app，其编码 app.number）、国家/地区（country）和币别（currency）。
 */
public class GetAppInfoService {

	/**
	 * 应用国家关系实体
	 */
	private static final String APP_COUNTRY_REL = "sitbs_appcountryrel";

	private static final GetAppInfoService INSTANCE = new GetAppInfoService();

	private GetAppInfoService() {
	}

	public static GetAppInfoService getInstance() {
		return INSTANCE;
	}

	/**
	 * 查询国家/地区关联的应用信息
	 *
	 * @param countryId 国家/地区ID
	 * @return 该国家/地区的应用国家关系行（含 app.number），没有时返回 null
	 */
	public DynamicObject queryAppInfoByCountryId(long countryId) {
		// A new helper is built per call, so each lookup reads the rows as currently stored.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(APP_COUNTRY_REL);
		QFilter filter = new QFilter("country.id", "=", countryId);
		return helper.queryOne("id,app.number,country,currency", new QFilter[] {filter});
	}
}
