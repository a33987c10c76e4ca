/*
 * Checks social insurance periods on save and submit in three stages that share one mutable list
 * of rows. validateData removes rows that fail its per-row checks: period type present, start, end
 * and period dates present, monthly periods kept within one month, period not already referenced,
 * and start before end. The rows that remain go to a helper that checks them against the database.
 * Last, validateNameNumber rejects numbers and names that are already stored or repeated within
 * the batch. Failures are reported as fatal errors on their rows, except that a row missing its
 * period type is only dropped.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.common.enums.FrequencyEnum;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.period.helper.SocInsurancePeriodHelper;

/**
 * 社保期间保存校验器
 */
public class SocInsurancePeriodSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 只能保存和提交时执行此校验器
        String operateKey = this.getOperateKey();
        // Any other operation key skips every check below.
        if (!"save".equals(operateKey) && !"submit".equals(operateKey)) {
            return;
        }

        // Mutable copy: validateData removes failing rows from it, so later checks see only rows
        // that passed.
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(this.getDataEntities()).collect(Collectors.toList());

        // 获取已被引用的社保期间（已被引用的期间不允许修改保存），新建期间id为0不参与查询
        Map<Object, BaseDataCheckRefrenceResult> checkResult = null;
        // Ids are read as strings. A new, unsaved period has id "0" and is removed before the
        // reference query; for example, {"0","101","102"} leaves {"101","102"}.
        Set<String> periodIds = dataEntityList.stream().map(entity -> entity.getDataEntity().getString("id"))
                .collect(Collectors.toSet());
        periodIds.removeIf("0"::equals);
        // The entity type is resolved from the first remaining id, and one reference check covers
        // all ids. checkResult stays null when every row is new.
        if (!CollectionUtils.isEmpty(periodIds) && StringUtils.isNotBlank(periodIds.iterator().next())) {
            BasedataEntityType baseDataEntityType = SocInsurancePeriodHelper.getBaseDataEntityType("sitbs_sinsurperiod", periodIds.iterator().next());
            checkResult = SocInsurancePeriodHelper.baseDataCheckReference(baseDataEntityType, periodIds.toArray());
        }
        // After this call, the list holds only rows that passed every per-row check.
        this.validateData(dataEntityList, checkResult);

        //没有通过校验的有效数据时不再继续校验
        if (CollectionUtils.isEmpty(dataEntityList)) {
            return;
        }

        //校验此次要保存或提交的期间在数据库中的数据是否重复
        Map<ExtendedDataEntity, String> msgMap = SocInsurancePeriodHelper.validateRepeatDateInDB(dataEntityList);
        for (Map.Entry<ExtendedDataEntity, String> entry : msgMap.entrySet()) {
            addFatalErrorMessage(entry.getKey(), entry.getValue());
        }

        //没有通过校验的有效数据时不再继续校验
        if (CollectionUtils.isEmpty(dataEntityList)) {
            return;
        }

        //校验期间名称跟编号重复
        this.validateNameNumber(dataEntityList);
    }

    /**
     * 校验每个期间
     *
     * @param dataEntityList 保存/提交时所有期间
     * @param checkResult    引用的社保期间查询结果
     */
    private void validateData(List<ExtendedDataEntity> dataEntityList, Map<Object, BaseDataCheckRefrenceResult> checkResult) {
        // An explicit Iterator is used so that rows can be removed during the loop. Removing
        // through the list itself would throw ConcurrentModificationException.
        Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject periodDy = dataEntity.getDataEntity();

            //校验必录项
            StringJoiner errMandatoryFields = MandatoryHelper
                    .checkMandatoryField(dataEntity.getDataEntity(), Collections.singletonList("periodtype"));
            if (errMandatoryFields.length() != 0) {
                iterator.remove();
                // 该条数据的其他检查跳过
                continue;
            }

            //计算频率有值才往后执行
            DynamicObject frequency = SocInsurancePeriodHelper
                    .getFrequencyDy(periodDy.getLong("periodtype.calfrequency.id"));
            if (HRObjectUtils.isEmpty(frequency)) {
                continue;
            }

            //获取计算频率、开始日期和结束日期
            String frequencyType = frequency.getString("type");
            // valueOf throws IllegalArgumentException if the stored type is not the name of a
            // FrequencyEnum constant.
            FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(frequencyType);
            Date periodStartDate = periodDy.getDate("startdate");
            Date periodEndDate = periodDy.getDate("enddate");

            //开始日期和结束日期必须都录入
            if (periodStartDate == null || periodEndDate == null) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_START_DATE_AND_END_DATE_ALL_MUST_INPUT.getErrInfo());
                iterator.remove();
                continue;
            }

            // toYearMonth turns each date into an int. The monthly checks below compare only these
            // ints, not the full dates.
            int startDate = SitDateUtil.toYearMonth(periodStartDate);
            int endDate = SitDateUtil.toYearMonth(periodEndDate);
            Date periodDate = periodDy.getDate("perioddate");
            int periodDateInt = SitDateUtil.toYearMonth(periodDate);
            if (periodDate == null) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_DATE_MUST_INPUT.getErrInfo());
                iterator.remove();
                continue;
            }

            // 如果计算频率是月，开始日期和结束日期必须在同一个月
            if (frequencyEnum.equals(FrequencyEnum.MONTH) && startDate != endDate) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_START_AND_END_DATE_MUST_SAME.getErrInfo());
                iterator.remove();
                continue;
            }

            //如果计算频率是月，校验结束日期和期间日期的年月一致
            if (frequencyEnum.equals(FrequencyEnum.MONTH) && periodDateInt != endDate) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_YEAR_AND_MONTH_ERROR.getErrInfo());
                iterator.remove();
                continue;
            }

            //如果基础数据已被引用，则不允许修改跟保存
            if (checkResult != null && checkResult.containsKey(periodDy.getLong("id"))) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_REF_CHANGED.getErrInfo());
                iterator.remove();
                continue;
            }

            // 校验结束日期应该在开始日期之后
            if (periodStartDate != null && periodEndDate != null && !periodStartDate.before(periodEndDate)) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.START_TIME_CAN_MUST_BEFORE_END_TIME.getErrInfo());
                iterator.remove();
            }
        }
    }

    /**
     * 校验页面和数据库期间名称跟编号不能重复
     *
     * @param dataEntityList 保存/提交时所有期间
     */
    private void validateNameNumber(List<ExtendedDataEntity> dataEntityList) {
        // Only rows that passed validateData reach this check.
        DynamicObject[] periodDys = dataEntityList.stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        // Returns when no row passed the earlier checks.
        if (ArrayUtils.isEmpty(periodDys)) {
            return;
        }
        // The period type id comes from the first row only, and it scopes the database query for
        // the whole batch.
        long periodTypeId = periodDys[0].getLong("periodtype.id");

        // setPeriodInfo runs before number and name are read, so the sets below hold the values
        // present after it runs.
        SocInsurancePeriodHelper.setPeriodInfo(periodDys);

        //获取页面上的期间编号、名称 set
        Set<String> numberInPageSet = new HashSet<>(periodDys.length);
        // These sets feed the query filter. A number or name repeated within the batch collapses
        // to one entry here, and the maps below catch such repeats.
        Set<String> nameInPageSet = new HashSet<>(periodDys.length);
        Arrays.stream(periodDys).forEach(periodDy -> {
            numberInPageSet.add(periodDy.getString("number"));
            nameInPageSet.add(periodDy.getString("name"));
        });

        //非新建期间id（新建时id为0）
        List<Long> periodIds = Arrays.stream(periodDys).filter(period -> period.getLong("id") != 0)
                .map(period -> period.getLong("id")).collect(Collectors.toList());
        //构建查询条件下，根据编号、名称、期间类型，查询所有满足条件的数据
        List<DynamicObject> periodDysInDB = SocInsurancePeriodHelper.queryPeriodDys("number,name",
                SocInsurancePeriodHelper.getPeriodQFilter(numberInPageSet, nameInPageSet, periodTypeId, periodIds));

        //通过上面的查询条件，避免查询出数据库中所有不重复的数据，只查出跟此次新增或修改的编号、名称重复的数据，
        //因为数据库中可能会存在与此次新增或修改的期间名跟编号一样但期间类型，跟组织不一样的期间，以免业务误解为这些不重复
        Set<String> numberInDBSet = new HashSet<>(periodDysInDB.size());
        Set<String> nameInDBSet = new HashSet<>(periodDysInDB.size());
        // Only rows returned by the filtered query are gathered, so these sets hold just the
        // stored numbers and names that can clash with this batch.
        periodDysInDB.forEach(periodDy -> {
            numberInDBSet.add(periodDy.getString("number"));
            nameInDBSet.add(periodDy.getString("name"));
        });

        // putIfAbsent keeps the first row for each number or name and returns it for any later row
        // with the same key, which is then flagged. For example, with rows numbered A, B, A, the
        // third row gets PERIOD_NUMBER_REPEAT and the first two pass.
        Map<String, ExtendedDataEntity> noRepeatNumberMap = new HashMap<>(numberInPageSet.size());
        Map<String, ExtendedDataEntity> noRepeatNameMap = new HashMap<>(nameInPageSet.size());
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject period = dataEntity.getDataEntity();
            String number = period.getString("number");
            String name = period.getString("name");

            //跟数据库中的重复
            if (numberInDBSet.contains(number)) {
                // A database clash is reported with the first row's period type name. The row then
                // skips the remaining checks, so it gets at most one message from this loop.
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_NUMBER_REPEAT.getErrInfo(periodDys[0].getString("periodtype.name"), number));
                continue;
            }
            if (nameInDBSet.contains(name)) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_NAME_REPEAT.getErrInfo(periodDys[0].getString("periodtype.name"), name));
                continue;
            }

            //页面上重复的
            ExtendedDataEntity repeatNumber = noRepeatNumberMap.putIfAbsent(number, dataEntity);
            if (repeatNumber != null) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_NUMBER_REPEAT.getErrInfo(dataEntity.getDataEntity().getString("periodtype.name"), number));
                continue;
            }
            // A row whose number repeats was skipped above, so its name never enters
            // noRepeatNameMap.
            ExtendedDataEntity repeatName = noRepeatNameMap.putIfAbsent(name, dataEntity);
            if (repeatName != null) {
                this.addFatalErrorMessage(dataEntity, SocInsuranceErrInfoEnum.PERIOD_NAME_REPEAT.getErrInfo(dataEntity.getDataEntity().getString("periodtype.name"), name));
            }
        }
    }
}
