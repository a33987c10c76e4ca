/*
 * Loads the two kinds of data that a base calculation rule entry refers to: insurance items that
 * are audited, enabled and carry the pay-base attribute, and the current audited, enabled version
 * of each rule formula. Both methods return maps keyed by id, so a validator can look up each
 * entry row; an id missing from a map means that row failed the filter. No comparison is made
 * here; checking country, result item or effective date is left to the caller.
 */
package kd.sit.sitbs.business.socinsurance.basecalrule.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基数计算规则服务：缴费基数险种项目与规则公式版本的查询
 */
public class SInsurBaseCalRuleService {

    /**
     * 险种项目
     */
    private static final String INSURANCE_ITEM_ENTITY = "sitbs_insuranceitem";

    /**
     * 规则公式（按版本存储：boid 为规则公式id，iscurrentversion 标记当前版本）
     */
    private static final String CAL_FORMULA_ENTITY = "hsbs_calformula";

    /**
     * 预置的险种属性“缴费基数”的id
     */
    public static final Long INSUR_TYPE_ATTR_PAY_BASE_ID = 1010L;

    /**
     * Each call returns a new instance; the service holds no state, so any instance behaves the
     * same.
     */
    public static SInsurBaseCalRuleService createInstance() {
        return new SInsurBaseCalRuleService();
    }

    /**
     * 有效（已审核、可用）且险种属性为缴费基数的险种项目，不区分国家/地区（由调用方比较）
     *
     * @param insuranceItemIds 险种项目id
     * @return 险种项目id → 险种项目
     */
    public Map<Long, DynamicObject> getValidPayBaseInsuranceItem(Set<Long> insuranceItemIds) {
        Map<Long, DynamicObject> insuranceItemMap = new HashMap<>(16);
        // Null or empty input returns an empty, modifiable map without querying.
        if (insuranceItemIds == null || insuranceItemIds.isEmpty()) {
            return insuranceItemMap;
        }
        // All conditions are ANDed, so an item must match id, attribute, status and enable
        // together; ids failing any of them are simply absent from the result.
        QFilter filter = new QFilter("id", "in", insuranceItemIds);
        filter.and(new QFilter("insurancetypeattr.id", "=", INSUR_TYPE_ATTR_PAY_BASE_ID));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] insuranceItems = new HRBaseServiceHelper(INSURANCE_ITEM_ENTITY)
                .query("id,number,name,country,insurancetypeattr", new QFilter[]{filter});
        for (DynamicObject insuranceItem : insuranceItems) {
            insuranceItemMap.put(insuranceItem.getLong("id"), insuranceItem);
        }
        return insuranceItemMap;
    }

    /**
     * 规则公式当前生效的版本（当前版本、已审核、可用），含结果项目 resultitem 与最早生效日期 firstbsed
     *
     * @param calFormulaIds    规则公式id
     * @param insuranceItemIds 分录中的险种项目id；版本的选取不依赖它，结果项目是否一致由调用方逐行比较
     * @return 规则公式id → 当前生效版本；没有当前生效版本的规则公式不在其中
     */
    public Map<Long, DynamicObject> getCurrentCalFormulaVersionInfo(Set<Long> calFormulaIds, Set<Long> insuranceItemIds) {
        Map<Long, DynamicObject> currentVersionMap = new HashMap<>(16);
        if (calFormulaIds == null || calFormulaIds.isEmpty()) {
            return currentVersionMap;
        }
        QFilter filter = new QFilter("boid", "in", calFormulaIds);
        filter.and(new QFilter("iscurrentversion", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] versions = new HRBaseServiceHelper(CAL_FORMULA_ENTITY)
                .query("id,boid,number,name,resultitem,firstbsed,createorg", new QFilter[]{filter});
        for (DynamicObject version : versions) {
            // Versions are keyed by boid rather than by their own id; putIfAbsent keeps the first
            // row returned when more than one version of a formula is flagged current, so two rows
            // with boid 5 leave only the first.
            currentVersionMap.putIfAbsent(version.getLong("boid"), version);
        }
        return currentVersionMap;
    }
}
