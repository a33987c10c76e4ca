/*
 * Validates saving or submitting tax periods in stages. First, one batch reference lookup is made
 * for records that have a non-zero id. Next, each record's month, period year-month, reference
 * state and date order are checked, and failures are dropped from a working list. The remaining
 * list then goes to TaxPeriodHelper for a repeated-date check in the database, and after that to a
 * number and name uniqueness check.
 */
package kd.sit.sitbs.opplugin.web.period;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.TaxFrequencyEnum;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

public class TaxPeriodSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }
        // Mutable copy of the batch. Records that fail a per-record check are removed from it, so
        // later stages skip them.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(this.getDataEntities()).collect(Collectors.toList());
        Map<Object, BaseDataCheckRefrenceResult> checkResult = null;
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> periodIds = Arrays.stream(dataEntities)
                .map(entity -> entity.getDataEntity().getString("id"))
                .collect(Collectors.toSet());
        // Records with id "0" are left out of the lookup. If none remain, checkResult stays null
        // and the reference check below never fires.
        periodIds.removeIf(id -> "0".equals(id));
        if (!CollectionUtils.isEmpty(periodIds) && StringUtils.isNotBlank(periodIds.iterator().next())) {
            // The entity type is resolved from one arbitrary id of the set, since set order is not
            // fixed. The lookup then covers every id at once.
            BasedataEntityType baseDataEntityType = TaxPeriodHelper.getBaseDataEntityType("sitbs_taxperiod", periodIds.iterator().next());
            checkResult = TaxPeriodHelper
                    .baseDataCheckReference(baseDataEntityType, periodIds.toArray());
        }
        for (Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator(); iterator.hasNext(); ) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject taxPeriod = dataEntity.getDataEntity();
            long frequencyId = taxPeriod.getLong("taxperiodprg.calfrequency.id");
            DynamicObject frequency = new HRBaseServiceHelper("sitbs_calfrequency").loadSingle(frequencyId);
            String frequencyType = frequency.getString("type");
            // valueOf throws IllegalArgumentException when the frequency's type text matches no
            // TaxFrequencyEnum constant.
            TaxFrequencyEnum taxFrequencyEnum = TaxFrequencyEnum.valueOf(frequencyType);
            int startDate = SitDateUtil.toYearMonth(taxPeriod.getDate("startdate"));
            int endDate = SitDateUtil.toYearMonth(taxPeriod.getDate("enddate"));
            int periodDate = SitDateUtil.toYearMonth(taxPeriod.getDate("perioddate"));
            // Both checks compare year-month values from SitDateUtil.toYearMonth. A MONTH
            // frequency needs start and end in the same month. When that holds, or for any other
            // frequency, the else branch still requires perioddate's year-month to equal the end
            // date's. Example: a monthly period whose start and end fall in one month, but whose
            // perioddate is in the previous month, fails the second check.
            if (taxFrequencyEnum.equals(TaxFrequencyEnum.MONTH) && startDate != endDate) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("频度类型为月的期间，期间开始日期与期间结束日期应在同一月份。", "TaxPeriodSaveValidator_6", "sit-sitbs-opplugin"));
                iterator.remove();
                continue;
            } else if (periodDate != endDate) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("所属年月与期间开始日期/期间结束日期所在年月不符，可能会出现错误数据。", "TaxPeriodSaveValidator_0", "sit-sitbs-opplugin"));
                iterator.remove();
                continue;
            }
            // A period listed in the batch reference result is rejected and dropped before the
            // date-order check.
            long periodId = taxPeriod.getLong("id");
            if (checkResult != null && checkResult.containsKey(periodId)) {
                this.addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("期间数据引用状态发生变更，保存失败。", "TaxPeriodSaveValidator_1", "sit-sitbs-opplugin"));
                iterator.remove();
                continue;
            }
            if (!this.validateDate(dataEntity)) {
                iterator.remove();
            }
        }
        if (CollectionUtils.isEmpty(dataEntityList)) {
            return;
        }

        //校验数据库里是否已存在相同日期
        Map<ExtendedDataEntity, String> msgMap = TaxPeriodHelper.validateRepeatDateInDB(dataEntityList);
        // Each entry of the helper's map becomes a fatal error on its record.
        showResultInfo(msgMap);
        if (CollectionUtils.isEmpty(dataEntityList)) {
            return;
        }

        //编号名称校验
        validateNameNumber(dataEntityList);
    }

    /**
     * Checks number and name uniqueness. Values are read only after
     * TaxPeriodHelper.setTaxPeriodInfo has run on the same objects. One query fetches stored
     * periods that match any batch number or name, minus the batch's own stored ids. Each record
     * then gets at most one error, checked in this order: stored number, stored name, earlier
     * batch number, earlier batch name.
     */
    private void validateNameNumber(List<ExtendedDataEntity> dataEntityList) {

        DynamicObject[] taxPeriods = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        //编号名称校验
        TaxPeriodHelper.setTaxPeriodInfo(taxPeriods);
        List<String> numberList = Arrays.stream(taxPeriods).map(po -> po.getString("number")).collect(Collectors.toList());
        List<String> nameList = Arrays.stream(taxPeriods).map(po -> po.getString("name")).collect(Collectors.toList());
        List<Long> periodIds = Arrays.stream(taxPeriods).filter(po -> po.getLong("id") != 0L)
                .map(po -> po.getLong("id")).collect(Collectors.toList());


        // Excluding the batch's own stored ids keeps a period that is saved again from clashing
        // with its own row. Records with id 0 are not in this list.
        QFilter idFilter = new QFilter("id", "not in", periodIds);
        QFilter numNameFilter = new QFilter("number", "in", numberList);
        numNameFilter.or("name", "in", nameList);

        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper("sitbs_taxperiod");
        // Both filters in the array must hold: a number-or-name match, and an id outside the
        // batch.
        DynamicObject[] periods = periodHelper.query("number,name", new QFilter[]{numNameFilter, idFilter});

        List<String> numberDBList = Arrays.stream(periods).map(po -> po.getString("number")).collect(Collectors.toList());
        List<String> nameDBList = Arrays.stream(periods).map(po -> po.getString("name")).collect(Collectors.toList());
        Map<String, ExtendedDataEntity> noRepeatNumberMap = new HashMap<>(numberList.size());
        Map<String,ExtendedDataEntity > noRepeatNameMap = new HashMap<>(nameList.size());


        // 期间编码、名称查重
        String repeatNumberMsg = ResManager.loadKDString("期间编码已存在。", "TaxPeriodSaveValidator_2", "sit-sitbs-opplugin");
        String repeatNameMsg = ResManager.loadKDString("期间名称已存在。", "TaxPeriodSaveValidator_3", "sit-sitbs-opplugin");

        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject period = dataEntity.getDataEntity();
            String number = period.getString("number");
            String name = period.getString("name");

            // 数据库校验
            if (numberDBList.contains(number)) {
                addFatalErrorMessage(dataEntity, repeatNumberMsg);
                continue;
            }
            if (nameDBList.contains(name)) {
                addFatalErrorMessage(dataEntity, repeatNameMsg);
                continue;
            }

            // 表内校验
            ExtendedDataEntity repeatNumber = noRepeatNumberMap.putIfAbsent(number, dataEntity);
            if(repeatNumber != null){
                addFatalErrorMessage(dataEntity, repeatNumberMsg);
                continue;
            }
            ExtendedDataEntity repeatName = noRepeatNameMap.putIfAbsent(name, dataEntity);
            if(repeatName != null){
                addFatalErrorMessage(dataEntity, repeatNameMsg);
            }
        }
    }

    /**
     * Start must be strictly before end, while the declaration end may equal the declaration
     * start. A pair with either date null is skipped. Returns false after adding the first error
     * found.
     */
    protected boolean validateDate(ExtendedDataEntity dataEntity) {
        String msg;
        DynamicObject taxPeriod = dataEntity.getDataEntity();
        Date startDate = taxPeriod.getDate("startdate");
        Date endDate = taxPeriod.getDate("enddate");
        if (null != startDate && null != endDate) {
            if (!startDate.before(endDate)) {
                msg = ResManager.loadKDString("期间结束日期须晚于期间开始日期。", "TaxPeriodSaveValidator_4", "sit-sitbs-opplugin");
                this.addFatalErrorMessage(dataEntity, msg);
                return false;
            }
        }
        Date declareStartDate = taxPeriod.getDate("declarestartdate");
        Date declareEndDate = taxPeriod.getDate("declareenddate");
        if (null != declareStartDate && null != declareEndDate) {
            if (declareEndDate.before(declareStartDate)) {
                msg = ResManager.loadKDString("申报结束日期须晚于或等于申报开始日期。", "TaxPeriodSaveValidator_5", "sit-sitbs-opplugin");
                this.addFatalErrorMessage(dataEntity, msg);
                return false;
            }
        }
        return true;
    }

    protected void showResultInfo(ExtendedDataEntity dataEntity, Map<DynamicObject, String> msgMap) {
        if (msgMap.size() != 0) {
            for (Map.Entry<DynamicObject, String> entry : msgMap.entrySet()) {
                this.addErrorMessage(dataEntity, entry.getValue());
            }

        }
    }

    protected void showResultInfo(Map<ExtendedDataEntity, String> msgMap) {
        if (msgMap.size() != 0) {
            for (Map.Entry<ExtendedDataEntity, String> entry : msgMap.entrySet()) {
                this.addFatalErrorMessage(entry.getKey(), entry.getValue());
            }

        }
    }
}
