package kd.sit.sitbs.business.calrule;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 计算规则业务帮助类
 */
public class CalRuleHelper {

    private CalRuleHelper() {
    }

    /**
     * 校验同一创建组织下的税务类别是否已被其他计算规则占用（税务类别与计算规则一对一）。
     * 同一业务对象（boid 相同，或 id 即为该 boid 的主版本）的各版本视为同一规则，不算重复；
     * boid 为 0（尚未生成）时，库中任何同税务类别、同创建组织的规则都算重复。
     *
     * @param taxCategoryId 税务类别ID
     * @param boid          当前计算规则的业务对象ID
     * @param createOrgId   创建组织ID
     * @return 没有其他计算规则时 true，否则 false
     */
    public static boolean checkTaxCategoryAndCalrule(long taxCategoryId, long boid, long createOrgId) {
        QFilter filter = new QFilter("taxcategory.id", "=", taxCategoryId);
        filter.and(new QFilter("createorg.id", "=", createOrgId));
        if (boid != 0L) {
            filter.and(new QFilter("boid", "!=", boid));
            filter.and(new QFilter("id", "!=", boid));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_calrule");
        return !helper.isExists(filter);
    }
}
