/*
 * Validates a delete of social insurance periods. All records go to a shared reference-check
 * utility in one call, and each record and message it returns becomes a fatal error on that
 * record.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.Map;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.common.util.BaseDataRefCheckUtil;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/**
 * 社保期间删除校验器
 */
public class SocInsurancePeriodDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        // An empty batch returns here without calling the utility.
        if (ArrayUtils.isEmpty(this.getDataEntities())) {
            return;
        }

        Map<ExtendedDataEntity, String> errDataEntityAndMsgMap = BaseDataRefCheckUtil.getErrDataEntityAndMsgMap(getDataEntities(),
                SocInsuranceErrInfoEnum.PERIOD_REF_CAN_NOT_DEL.getErrInfo());

        errDataEntityAndMsgMap.forEach(this::addFatalErrorMessage);
    }
}
