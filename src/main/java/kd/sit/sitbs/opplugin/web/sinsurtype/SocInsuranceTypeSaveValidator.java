/*
 * Checks insurance types on the save operation only, one record at a time, using non-fatal error
 * messages. Each record is first checked against the country from the app info in the option, then
 * for four mandatory fields. Only when both pass do the import, China currency and enabled-status
 * checks run. During import the fixed fields may not change, and records in the China import map
 * must be China with CNY. An import or country failure skips the rest for that record, while the
 * later checks can add several messages to one record.
 */
package kd.sit.sitbs.opplugin.web.sinsurtype;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.business.importutil.ImportFieldChangedService;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

public class SocInsuranceTypeSaveValidator extends AbstractValidator {
    /**
     * This is the currency number required for China.
     */
    private static final String RMB_NUMBER = "CNY";
    /**
     * Fields an import may not change: the number and the country id.
     */
    private static final Set<String> MUST_FIXED_FIELD_SET = new LinkedHashSet<>(Arrays.asList("number", "country.id"));
    /**
     * All missing keys from this list are reported together in one message.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList(
            "number",
            "name",
            "country",
            "currency"
    );

    @Override
    public void validate() {
        if (!"save".equals(this.getOperateKey())) {
            return;
        }
        // A null instance skips the import-only rules below.
        ImportFieldChangedService instance = ImportFieldChangedService.createInstanceForImport(getOption(), this.dataEntities);
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(getOption());
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // A record whose country fails this check gets that single message and no further
            // checks.
            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo, entity.getDataEntity().getString("country.id"),
                    SocInsuranceErrInfoEnum.INSURANCE_TYPE_APP_COUNTRY_FAILED.getErrInfo());
            if (HRStringUtils.isNotEmpty(errMsg)) {
                addErrorMessage(entity, errMsg);
                continue;
            }
            // 检验必填项
            StringJoiner errMandatoryFields = MandatoryHelper.checkMandatoryField(entity.getDataEntity(), MANDATORY_FIELDS);
            // An empty joiner means no mandatory field was reported, and only then are the
            // currency and country objects read.
            if (errMandatoryFields.length() == 0) {
                DynamicObject currencyDynamicObject = dynamicObject.getDynamicObject("currency");
                DynamicObject currentCountry = dynamicObject.getDynamicObject("country");
                long countryId = currentCountry.getLong("id");
                String currencyNumber = currencyDynamicObject.getString("number");
                // 导入的时候，判断字段是否被修改
                if (instance != null) {
                    // 导入时不允许修改固定字段：编号、国家
                    if (instance.checkFixedFieldChangedWhenImport(entity, MUST_FIXED_FIELD_SET)) {
                        addErrorMessage(entity, SocInsuranceErrInfoEnum.INSURANCE_TYPE_CAN_NOT_MODIFY_WHEN_IMPORT.getErrInfo());
                        continue;
                    }
                    // 中国 只能选择人民币
                    Map<Long, DynamicObject> importDyMapForChina = instance.getImportDyMapForChina();
                    // An entity found in this import map must have China as its country and currency
                    // CNY. A failure skips the remaining checks for it.
                    if (importDyMapForChina != null && importDyMapForChina.get(dynamicObject.getLong("id")) != null) {
                        if (SInsuranceConstants.COUNTRY_ID_CHINA != countryId || !StringUtils.equals(currencyNumber, RMB_NUMBER)) {
                            addErrorMessage(entity, SocInsuranceErrInfoEnum.INSURANCE_TYPE_COUNTRY_CURRENCY_ERROR.getErrInfo());
                            continue;
                        }
                    }
                }
                // 中国地区 只能选择人民币
                if (SInsuranceConstants.COUNTRY_ID_CHINA == countryId && !StringUtils.equals(currencyNumber, RMB_NUMBER)) {
                    addErrorMessage(entity, SocInsuranceErrInfoEnum.INSURANCE_TYPE_COUNTRY_CURRENCY_ERROR.getErrInfo());
                }
                // These two checks do not continue, so one record can collect both messages along
                // with the currency one.
                if (!currentCountry.getBoolean("enable")) {
                    String countryName = currentCountry.getString("name");
                    addErrorMessage(entity, ResManager.loadKDString("国家地区 {0} 为禁用状态。", "InsuranceTypeProSaveValidator_5", "sit-sitbs-opplugin", countryName));
                }
                if (!currencyDynamicObject.getBoolean("enable")) {
                    String currencyName = currencyDynamicObject.getString("name");
                    addErrorMessage(entity, ResManager.loadKDString("币种 {0} 为禁用状态。", "WelfareTypeSaveValidator_2", "sit-sitbs-opplugin", currencyName));
                }
            } else {
                // The message carries the missing field keys joined by the helper, for example
                // number and currency when both are empty.
                addErrorMessage(entity, SocInsuranceErrInfoEnum.INSURANCE_ATTR_IS_NULL.getErrInfo(errMandatoryFields.toString()));
            }
        }

    }
}
