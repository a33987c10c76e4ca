/*
 * Validates fetch items on save with two independent checks per row, so one row can get both
 * errors. The app's country info is read once from the operation option and reused for every row's
 * country check. The whole batch is passed once to ModifyNotAllowedHelper with
 * NOT_ALLOWED_MODIFY_FIELDS, and the map it returns is consulted per row. Neither check stops the
 * other, and both add plain errors.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasefetchitem;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.util.ModifyNotAllowedHelper;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

/**
 * 取数项配置-保存-操作校验
 *
 */
public class SocInsuranceBaseFetchItemSaveValidator extends AbstractValidator {
    /**
     * 不允许修改的字段
     */
    private static final List<String> NOT_ALLOWED_MODIFY_FIELDS = Arrays.asList("createorg", "ctrlstrategy");

    @Override
    public void validate() {
        // An empty batch returns before the app country info is read.
        if (ArrayUtils.isEmpty(this.getDataEntities())) {
            return;
        }
        // 导入国家关联校验：当前应用有关联国家地区，才支持导入
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(this.getOption());
        // 不允许修改字段校验
        List<DynamicObject> cfgDys = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Built once for the batch and keyed by the DynamicObject taken from each row; the lookup
        // below uses that same object.
        Map<DynamicObject, String> notAllowedModifyEntityDyMap = ModifyNotAllowedHelper.checkFieldNotAllowedModify(cfgDys, NOT_ALLOWED_MODIFY_FIELDS);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 国家校验
            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo, dataEntity.getString("country.id"),
                    SocInsuranceErrInfoEnum.BASE_FETCH_ITEM_FOR_APP_COUNTRY_FAILED.getErrInfo());
            // An empty message means the row's country passed the app check.
            if (HRStringUtils.isNotEmpty(errMsg)) {
                addErrorMessage(extendedDataEntity, errMsg);
            }
            // 字段禁止修改校验
            String notAllowedModifyFieldMsg = notAllowedModifyEntityDyMap.get(dataEntity);
            // A null lookup means the helper returned no message for this row.
            if (notAllowedModifyFieldMsg != null) {
                addErrorMessage(extendedDataEntity, notAllowedModifyFieldMsg);
            }
        }
    }
}
