/*
 * Blocks the enable operation for configurations that the service reports as repeating another
 * one. Each record returned in the map gets its paired message as a fatal error, and other
 * operation keys pass unchecked.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandardcfg;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.socinsurance.standardcfg.service.SocInsuranceStandardCfgService;

public class SInsurStandardCfgEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // An empty batch has nothing to compare, so validation stops.
        if (dataEntities.length <= 0) {
            return;
        }

        // 启用动作
        if ("enable".equals(getOperateKey())) {
            // 是否存在相同配置
            Map<ExtendedDataEntity, String> errExtendedDataEntityMap = SocInsuranceStandardCfgService.createInstance()
                    .getRepetitiveExtendedDataEntity(this.getDataEntities());
            errExtendedDataEntityMap.forEach(this::addFatalErrorMessage);
        }
    }
}
