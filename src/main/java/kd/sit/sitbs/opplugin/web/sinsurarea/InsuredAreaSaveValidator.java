/*
 * Validates insured-area records on save or submit. Each record's country must pass the app's
 * country check, and a record that passes may not change its country during an import. The country
 * failure is reported first and skips the import check, so a record gets at most one of the two
 * errors.
 */
package kd.sit.sitbs.opplugin.web.sinsurarea;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.importutil.ImportFieldChangedService;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

public class InsuredAreaSaveValidator extends AbstractValidator {
    private static final List<String> MUST_FIXED_FIELD_COLL = Collections.singletonList("country.id");

    @Override
    public void validate() {
        // Any other operation key returns with no checks, so this validator does nothing outside
        // save and submit.
        if (!"save".equals(this.getOperateKey()) && !"submit".equals(getOperateKey())) {
            return;
        }
        ImportFieldChangedService instanceForImport = ImportFieldChangedService
                .createInstanceForImport(getOption(), dataEntities);
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(this.getOption());
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo,
                    dataEntity.getDataEntity().getString("country.id"),
                    SocInsuranceErrInfoEnum.INSURED_AREA_APP_COUNTRY_FAILED.getErrInfo());
            if (HRStringUtils.isNotEmpty(errMsg)) {
                addErrorMessage(dataEntity, errMsg);
            } else {
                // When no import service was created, only the country rule applies; the
                // fixed-field list holds just country.id.
                if (instanceForImport != null
                        && instanceForImport.checkFixedFieldChangedWhenImport(dataEntity, MUST_FIXED_FIELD_COLL)) {
                    this.addErrorMessage(dataEntity,
                            SocInsuranceErrInfoEnum.INSURANCE_AREA_CAN_NOT_MODIFY_WHEN_IMPORT.getErrInfo());
                }
            }
        }
    }
}
