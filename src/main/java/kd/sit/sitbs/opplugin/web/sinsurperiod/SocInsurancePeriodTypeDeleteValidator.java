/*
 * Blocks the deletion of period types that other data still references. Records are keyed by id,
 * one reference check runs for all ids, and each record whose id appears in the result gets an
 * error message.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;

/**
 * 社保期间类型删除校验器
 */
public class SocInsurancePeriodTypeDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 获取所有批量删除期间类型的id，已被引用的期间类型不允许删除
        Map<Object, ExtendedDataEntity> dataEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(data -> data.getDataEntity().get("id"), data -> data, (oldVal, newVal) -> oldVal));
        BasedataEntityType basedataEntityType = SocInsurancePeriodHelper.getBaseDataEntityType("sitbs_sinsurperiodtype",
                dataEntities[0].getDataEntity().getString("id"));
        Map<Object, BaseDataCheckRefrenceResult> checkResult = SocInsurancePeriodHelper.baseDataCheckReference(basedataEntityType, dataEntityMap.keySet().toArray(new Object[0]));
        // retainAll on the key view trims the map itself, leaving only referenced records. For
        // example, ids {1,2,3} with references found for 2 leave only record 2.
        dataEntityMap.keySet().retainAll(checkResult.keySet());
        dataEntityMap.values().forEach(value -> this.addErrorMessage(value, SocInsuranceErrInfoEnum.PERIOD_REF_CAN_NOT_DEL.getErrInfo()));
    }
}
