/*
 * Supports import-time country checks in two steps. The first call reads the operation options
 * and, only for imports, returns the current app number together with the app's country id. The
 * second call compares a record's country with that id. A null info map means the operation is not
 * an import, and the check then passes, so non-import saves skip the country rule.
 */
package kd.sit.sitbs.business.socinsurance.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.appnum.AppHelper;

/**
 * 社保基础设置公共服务：导入时校验数据的国家/地区是否为当前应用的国家/地区
 */
public class SInsuranceCommonService {

    public static final String APP_NUMBER = "appnumber";

    public static final String COUNTRY_ID = "countryid";

    /**
     * 导入时返回当前应用的信息（应用编码、应用的国家/地区id，应用没有国家/地区时无国家/地区id）；非导入时返回null
     */
    public static Map<String, String> getCountryInfoForAppIdByOption(OperateOption option) {
        // The presence of the variable alone marks an import; its value is not read.
        if (!option.tryGetVariableValue("importtag_of_datasource", new RefObject<>())) {
            return null;
        }
        // The app id comes from the currbizappid option variable, and is null when that variable
        // is absent.
        String appNumber = AppHelper.getAppNumberById(option.getVariableValue("currbizappid", null));
        Map<String, String> appInfo = new HashMap<>(2);
        appInfo.put(APP_NUMBER, appNumber);
        DynamicObject appCountryRel = new HRBaseServiceHelper("sitbs_appcountryrel")
                .queryOne("country", new QFilter("app.number", "=", appNumber));
        // COUNTRY_ID is added only when the relation row and its country both exist, so for an app
        // without a country every later check returns the message.
        if (appCountryRel != null && appCountryRel.getDynamicObject("country") != null) {
            appInfo.put(COUNTRY_ID, appCountryRel.getString("country.id"));
        }
        return appInfo;
    }

    /**
     * 导入时数据的国家/地区不是当前应用的国家/地区（或应用没有国家/地区）时返回提示信息，否则返回null
     */
    public static String checkCountryWhenImport(Map<String, String> appInfo, String countryId, String errInfo) {
        if (appInfo == null) {
            return null;
        }
        String appCountryId = appInfo.get(COUNTRY_ID);
        // Ids are compared as strings: a country id of "42" matches an app country of "42", while
        // a null country id never matches.
        return appCountryId != null && appCountryId.equals(countryId) ? null : errInfo;
    }
}
