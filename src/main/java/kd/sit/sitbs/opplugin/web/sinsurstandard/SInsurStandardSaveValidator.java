/*
 * Validates a standard save only when the option carries is_detail_view. It reads cached dimension
 * data under the page key held in insur_type_cache_key and has the service merge that data into
 * the record's stdentryentity rows. Every message the service returns becomes a fatal error on
 * that record.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimDTO;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

public class SInsurStandardSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        OperateOption operateOption = getOption();

        // 详情界面保存标准信息需要检验结果内容是否符合要求
        if (operateOption.tryGetVariableValue("is_detail_view", new RefObject<>(Boolean.TRUE.toString()))) {
            // Only a single record, the one open in the detail view, is checked, so batch saves
            // skip the check.
            if (dataEntities.length != 1) {
                return;
            }

            String pageId = operateOption.getVariableValue("insur_type_cache_key", null);
            // Without the cache key there is no cached data to merge, so nothing is validated.
            if (pageId == null) {
                return;
            }
            ExtendedDataEntity dataEntity = dataEntities[0];
            DynamicObject stdInfoDy = dataEntity.getDataEntity();

            StandardDimDTO standardDimDTOFromCache = SocInsuranceStandardService.getStandardDimDTOFromCache(pageId);
            List<String> errInfoList = SocInsuranceStandardService.createInstance()
                    .insertCacheDataIntoResultEntityWhenSave(standardDimDTOFromCache, stdInfoDy.getDynamicObjectCollection("stdentryentity"));

            errInfoList.forEach(errInfo -> addFatalErrorMessage(dataEntity, errInfo));
        }
    }
}
