/*
 * Validates base calculation rules before save. Every rule must belong to China, the user must
 * hold the rule's country under the current app, createorg and ctrlstrategy must not change, and
 * each entry row's insurance item and rule formula must be valid, unique and consistent. Lookups
 * run once for the whole batch: formula and item ids from all rules feed the service queries, and
 * the permission and modify-check results are computed up front, so the per-rule loop only reads
 * maps. A rule collects its failing row numbers per category but reports only the first non-empty
 * category.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasecalrule;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.util.ModifyNotAllowedHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbs.business.socinsurance.basecalrule.service.SInsurBaseCalRuleService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/**
 * description: 保存校验
 */
public class SInsurBaseCalRuleSaveValidator extends AbstractValidator {
    /**
     * 不可修改字段
     */
    private final static List<String> NOT_ALLOWED_MODIFY_FIELDS = Arrays.asList(
            "createorg", "ctrlstrategy"
    );

    @Override
    public void validate() {
        // An empty batch returns before any service or permission query runs.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 分录中引用的规则公式、缴费基数执行项目
        Set<Long> validInsuranceItemIds = new HashSet<>(16);
        Set<Long> validCalFormulaIds = new HashSet<>(16);
        // These are the plain data objects of every rule, shared by the permission lookup and the
        // modify check.
        List<DynamicObject> entities = Arrays.stream(this.dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 有创建组织权限的规则公式
        Set<Long> validFormulaIds = SITPermissionServiceHelper.getValidBaseDataEntityIds(entities, "createorg",
                "calformula", "entryentity");
        // 获取当前应用
        String appId = getOption().getVariableValue("currbizappid", null);
        // 获取用户拥有当前应用的维度的国家集
        Set<Long> countryIds = SITPermissionServiceHelper
                .getCountrySetByPermItem(AppHelper.getAppNumberById(appId), "sitbs_basecalrule",
                        "47150e89000000ac");
        // Gathers ids from every row of every rule, including 0 for rows with no item or formula,
        // so each service call below runs once for the batch.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRowEntity : entryEntity) {
                long insurItemId = entryRowEntity.getLong("insuritem.id");
                long calFormulaId = entryRowEntity.getLong("calformula.id");
                validInsuranceItemIds.add(insurItemId);
                validCalFormulaIds.add(calFormulaId);
            }
        }
        SInsurBaseCalRuleService sInsurBaseCalRuleService = SInsurBaseCalRuleService.createInstance();
        // 通过引用的执行项目筛选出生效的缴费基数执行项目
        Map<Long, DynamicObject> insuranceItemIdAndRefInfoMap = sInsurBaseCalRuleService
                .getValidPayBaseInsuranceItem(validInsuranceItemIds);
        // Current versions are keyed by formula id; a missing key later means the formula has no
        // current version.
        Map<Long, DynamicObject> currentCalFormulaVersionInfo = sInsurBaseCalRuleService
                .getCurrentCalFormulaVersionInfo(validCalFormulaIds, validInsuranceItemIds);
        // 校验不允许修改的字段，返回修改提示
        // The modify check's result is looked up by each rule's own entity object below.
        Map<DynamicObject, String> notAllowedModifyEntityDyMap = ModifyNotAllowedHelper
                .checkFieldNotAllowedModify(entities, NOT_ALLOWED_MODIFY_FIELDS);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long currentCountryId = dataEntity.getLong("country.id");
            // A non-China rule gets only this error; the continue skips the permission, modify and
            // entry checks.
            if (!SInsuranceConstants.COUNTRY_ID_CHINA.equals(currentCountryId)) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_COUNTRY_NOT_CHINA
                        .getErrInfo(SocInsuranceErrInfoEnum.COMMON_COUNTRY_CHINA));
                continue;
            }
            // A null country set skips the permission check; otherwise the rule's country must be
            // in the set the user holds.
            if (countryIds != null && !countryIds.contains(currentCountryId)) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION
                        .getErrInfo(dataEntity.getString("country.name")));
                continue;
            }
            String notAllowedModifyFieldMsg = notAllowedModifyEntityDyMap.get(dataEntity);
            // No continue follows, so a rule with a changed createorg or ctrlstrategy still has
            // its entry rows checked and may get a second error.
            if (notAllowedModifyFieldMsg != null) {
                this.addErrorMessage(extendedDataEntity, notAllowedModifyFieldMsg);
            }
            Date bsed = dataEntity.getDate("bsed");
            long createOrgId = dataEntity.getLong("createorg.id");
            // Without an effective date or creating org, the entry checks are skipped; the formula
            // version test below compares against bsed.
            if (bsed == null || createOrgId == 0) {
                continue;
            }
            // These sets are per rule, so duplicates are found only within one rule's rows; each
            // joiner collects the seq values of rows that fail one check.
            Set<Long> nonRepetitiveInsuranceItemIds = new HashSet<>(16);
            Set<Long> nonRepetitiveCalFormulaIds = new HashSet<>(16);
            StringJoiner invalidInsuranceItemSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner repetitiveInsuranceItemSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner repetitiveCalFormulaSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner calFormulaNotExistsValidVersionSJ = new StringJoiner(
                    MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner inconsistentForCalFormulaItemSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner inconsistentForCalFormulaCreateOrgSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner noValidFormulaVersionSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            // 明细中执行项目
            for (DynamicObject entryRowEntity : entryEntity) {
                long insuranceItemId = entryRowEntity.getLong("insuritem.id");
                // Rows with no insurance item are skipped without error, so a blank row never
                // blocks the save.
                if (insuranceItemId == 0) {
                    continue;
                }
                // The map holds only valid pay-base items, so an absent entry, or an item from
                // another country, marks the row invalid.
                DynamicObject insuranceItemDy = insuranceItemIdAndRefInfoMap.get(insuranceItemId);
                String lineNo = entryRowEntity.getString("seq");
                // 执行项目无效
                if (insuranceItemDy == null || insuranceItemDy.getLong("country.id") != currentCountryId) {
                    invalidInsuranceItemSJ.add(lineNo);
                    continue;
                }
                // 明细执行项目重复
                if (nonRepetitiveInsuranceItemIds.contains(insuranceItemId)) {
                    // The first row with an item is kept and later rows with the same item are
                    // listed; for example, item 7 on seq 1 and seq 3 lists only 3.
                    repetitiveInsuranceItemSJ.add(lineNo);
                    continue;
                } else {
                    nonRepetitiveInsuranceItemIds.add(insuranceItemId);
                }
                long calFormulaId = entryRowEntity.getLong("calformula.id");
                // A row with no formula is not checked further, but its item has already been
                // recorded for the duplicate test.
                if (calFormulaId == 0) {
                    continue;
                }
                // 规则公式重复
                if (nonRepetitiveCalFormulaIds.contains(calFormulaId)) {
                    repetitiveCalFormulaSJ.add(lineNo);
                    continue;
                } else {
                    nonRepetitiveCalFormulaIds.add(calFormulaId);
                }
                // The checks below run in a fixed order and each failure skips the rest, so a row
                // lands in at most one joiner.
                DynamicObject currentCalFormulaVDy = currentCalFormulaVersionInfo.get(calFormulaId);
                // 当前生效的规则公式版本为空
                if (currentCalFormulaVDy == null) {
                    calFormulaNotExistsValidVersionSJ.add(lineNo);
                    continue;
                }
                // A formula missing from the set returned by the createorg-based permission lookup
                // above is listed under the create-org error.
                if (!validFormulaIds.contains(calFormulaId)) {
                    inconsistentForCalFormulaCreateOrgSJ.add(lineNo);
                    continue;
                }
                // The formula's result item must be the row's insurance item; otherwise the pair
                // is listed as inconsistent.
                if (currentCalFormulaVDy.getLong("resultitem.id") != insuranceItemId) {
                    inconsistentForCalFormulaItemSJ.add(lineNo);
                    continue;
                }
                // The row fails if the current version has no firstbsed or its firstbsed is later
                // than the rule's bsed; a firstbsed equal to bsed passes, since compareTo returns
                // 0.
                boolean noValidFormulaVersion = currentCalFormulaVDy.getDate("firstbsed") == null || currentCalFormulaVDy.getDate("firstbsed").compareTo(bsed) > 0;
                if (noValidFormulaVersion) {
                    noValidFormulaVersionSJ.add(lineNo);
                }
            }
            // Only the first non-empty category is reported, in the order invalid item, duplicate
            // item, duplicate formula, missing version, create org, item mismatch, first version
            // date; for example, row 2 invalid and row 4 duplicate reports only row 2.
            if (invalidInsuranceItemSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_INSURANCE_ITEM_INVALID
                        .getErrInfo(invalidInsuranceItemSJ.toString()));
            } else if (repetitiveInsuranceItemSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_INSURANCE_ITEM_REPETITIVE
                        .getErrInfo(repetitiveInsuranceItemSJ.toString()));
            } else if (repetitiveCalFormulaSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_CAL_FORMULA_REPETITIVE
                        .getErrInfo(repetitiveCalFormulaSJ.toString()));
            } else if (calFormulaNotExistsValidVersionSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_CAL_FORMULA_NOT_EXISTS_VALID_VERSION
                        .getErrInfo(calFormulaNotExistsValidVersionSJ.toString()));
            } else if (inconsistentForCalFormulaCreateOrgSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_CAL_FORMULA_CREATE_ORG_INVALID
                        .getErrInfo(inconsistentForCalFormulaCreateOrgSJ.toString()));
            } else if (inconsistentForCalFormulaItemSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_CAL_FORMULA_AND_ITEM_INCONSISTENT
                        .getErrInfo(inconsistentForCalFormulaItemSJ.toString()));
            } else if (noValidFormulaVersionSJ.length() > 0) {
                this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.BASE_CAL_RULE_FOR_NOT_EXISTS_CAL_FORMULA_VERSION
                        .getErrInfo(noValidFormulaVersionSJ.toString()));
            }
        }
    }
}
