/*
 * Checks social insurance period types on save or submit, one record at a time. For each record
 * that has a calculation frequency type, it first applies a frequency rule: yearly, half-yearly
 * and quarterly types need a serial number of 1 or 2, and monthly types need an end day. It then
 * queries for another period type with the same country and frequency. Each failure is reported as
 * a fatal error on that record.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.enums.FrequencyEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;

/**
 * 社保期间类型保存校验器
 */
public class SocInsurancePeriodTypeSaveValidator extends AbstractValidator {

    /**
     * These are the allowed serial numbers for yearly, half-yearly and quarterly types. They are
     * compared as strings against the serialnumber field.
     */
    private static final Set<String> serialNumbers;

    static {
        serialNumbers = Sets.newHashSet("1", "2");
    }

    @Override
    public void validate() {
        // 只能保存和提交时执行此校验器
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject periodTypeDy = dataEntity.getDataEntity();
                String frequencyType = periodTypeDy.getString("calfrequency.type");
                // A record without a frequency type skips every check, including the duplicate
                // query.
                if (HRStringUtils.isEmpty(frequencyType)) {
                    continue;
                }
                // valueOf throws IllegalArgumentException if the stored type is not the name of a
                // FrequencyEnum constant.
                FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(frequencyType);

                //计算频率类型是年、半年、季度的，流水号只能为1或2
                if ((FrequencyEnum.YEAR == frequencyEnum || FrequencyEnum.HALF_YEAR == frequencyEnum || FrequencyEnum.SEASON == frequencyEnum)
                        && !serialNumbers.contains(periodTypeDy.getString("serialnumber"))) {
                    // The frequency rules do not stop the duplicate query below, so one record can
                    // receive two errors.
                    this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_FREQUENCY_REPEAT.getErrInfo());
                } else if (FrequencyEnum.MONTH == frequencyEnum && HRStringUtils.isEmpty(periodTypeDy.getString("endday"))) {
                    //如果计算频率是月，期间结束日不能为空
                    this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.MUST_INPUT_END_DAY.getErrInfo());
                }

                // 查看同一个区域的同一种期间类型有没有重复的
                QFilter periodTypeQFilter = SocInsurancePeriodHelper.getPeriodTypeQFilter(
                        periodTypeDy.getLong("country.id"), frequencyEnum.toString(), periodTypeDy.getLong("id"));
                // One query runs per record. The filter is built from the country id, the
                // frequency name and this record's id, and any row it returns is reported as a
                // repeated type.
                List<DynamicObject> periodTypeDys = SocInsurancePeriodHelper.queryPeriodTypeDys("id,country.id,calfrequency.name", periodTypeQFilter);
                if (!CollectionUtils.isEmpty(periodTypeDys) && periodTypeDys.get(0) != null) {
                    this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_TYPE_REPEAT.getErrInfo(frequencyEnum.getI18nName().loadKDString()));
                }
            }
        }
    }
}
