/*
 * Builds the country-plus-insurance-type key that identifies the slot of a standard configuration,
 * and loads all audited, enabled configurations indexed by that key. Callers can then tell whether
 * a slot is taken with a single map lookup.
 */
package kd.sit.sitbs.business.socinsurance.standardcfg.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保标准配置查询
 */
public class SocInsuranceStandardCfgHelper {

    /**
     * 参保标准配置
     */
    public static final String STANDARD_CFG_ENTITY = "sitbs_sinsurstdcfg";

    private SocInsuranceStandardCfgHelper() {
    }

    /**
     * “国家地区id,险种id”的组合键
     */
    public static String getCountryAndInsurTypeKey(DynamicObject cfgDy) {
        // A config with country 12 and insurance type 34 gives the key "12,34".
        return cfgDy.getLong("country.id") + "," + cfgDy.getLong("insurtype.id");
    }

    /**
     * 库中已审核（status 为 C）且可用（enable 为 1）的参保标准配置
     *
     * @return “国家地区id,险种id” → 该组合下的参保标准配置（多条时取先存入的一条）；返回的 Map 可修改
     */
    public static Map<String, DynamicObject> queryAuditAndEnableInsurTypeCfgs() {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] cfgDys = new HRBaseServiceHelper(STANDARD_CFG_ENTITY)
                .query("id,boid,number,name,country,insurtype,status,enable", new QFilter[]{filter});
        Map<String, DynamicObject> cfgMap = new HashMap<>(cfgDys.length);
        for (DynamicObject cfgDy : cfgDys) {
            // When several configurations share a key, the query's row order decides which one is
            // kept.
            cfgMap.putIfAbsent(getCountryAndInsurTypeKey(cfgDy), cfgDy);
        }
        return cfgMap;
    }
}
