package kd.sit.sitbs.opplugin.web.calrule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.calrule.CalRuleHelper;

/**
 * 保存时，后台校验：
 * 同时间段下，同创建组织对同个税务类别的校验（一对一关系）
 */
public class TaxCategoryAndBsedValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)
                || "submit".equals(operateKey)
                || "confirmchange".equals(operateKey)
                || "enable".equals(operateKey)) {

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // This holds "taxCategoryId-createOrgId" keys already accepted in this batch. Only
            // records that pass are added.
            Set<String> taxCategoryAndOrgKeys = new HashSet<>(dataEntities.length);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                validateTaxcategory(dataEntity, taxCategoryAndOrgKeys);
            }
        }

    }

    private void validateTaxcategory(ExtendedDataEntity dataEntity, Set<String> taxCategoryAndOrgKeys) {
        DynamicObject calRuleDy = dataEntity.getDataEntity();
        DynamicObject taxCategoryDy = calRuleDy.getDynamicObject("taxcategory");
        // A record without a tax category throws here instead of reporting a message.
        long taxCategoryId = taxCategoryDy.getLong("id");
        long createOrgId = calRuleDy.getLong("createorg.id");
        // For example, tax category 101 under org 7 gives "101-7".
        String key = taxCategoryId + "-" + createOrgId;
        // 本批数据中已存在相同税务类别和创建组织，直接报错
        if (taxCategoryAndOrgKeys.contains(key)) {
            String msg = ResManager.loadKDString("{0}在当前生效日期内，创建组织{1}下已经存在计算规则正在审核。",
                    "TaxCategoryAndBsedValidator_0", "sit-sitbs-opplugin",
                    calRuleDy.getString("taxcategory.name"), calRuleDy.getString("createorg.name"));
            this.addFatalErrorMessage(dataEntity, msg);
        } else {
            // 创建组织和生效日期存不存在对应的计算规则，存在则报错
            long boid = calRuleDy.getLong("boid");
            // A record that fails here is not added, so a later record with the same pair is
            // checked against stored rules again.
            boolean pass = CalRuleHelper.checkTaxCategoryAndCalrule(taxCategoryId, boid, createOrgId);
            if (!pass) {
                String msg = ResManager.loadKDString("{0}在当前生效日期内，创建组织{1}下已经存在计算规则。",
                        "TaxCategoryAndBsedValidator_1", "sit-sitbs-opplugin",
                        calRuleDy.getString("taxcategory.name"), calRuleDy.getString("createorg.name"));
                this.addFatalErrorMessage(dataEntity, msg);
            } else {
                taxCategoryAndOrgKeys.add(key);
            }
        }
    }
}
