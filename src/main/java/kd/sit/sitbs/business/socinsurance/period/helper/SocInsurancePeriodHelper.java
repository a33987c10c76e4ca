/*
 * Shared support for the save and delete checks on periods and period types. It builds query
 * filters that find clashing records and runs those queries, checks whether base data is
 * referenced elsewhere, detects date overlaps with stored periods, and fills period numbers and
 * names from the frequency of the period type. The get*QFilter methods build a filter that is then
 * passed to the matching query method, so getPeriodQFilter pairs with queryPeriodDys and
 * getPeriodTypeQFilter pairs with queryPeriodTypeDys. Entity-type lookup and numbering are
 * delegated to TaxPeriodHelper, so social insurance periods follow the same rules as tax periods.
 */
package kd.sit.sitbs.business.socinsurance.period.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefrenceChecker;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

/**
 * 社保期间、社保期间类型的公共方法
 */
public class SocInsurancePeriodHelper {

    private static final String PROJECT = "sit-sitbs-business";

    /**
     * 社保期间
     */
    private static final String ENTITY_PERIOD = "sitbs_sinsurperiod";

    /**
     * 社保期间类型
     */
    private static final String ENTITY_PERIOD_TYPE = "sitbs_sinsurperiodtype";

    /**
     * 计算频率
     */
    private static final String ENTITY_FREQUENCY = "sitbs_calfrequency";

    private SocInsurancePeriodHelper() {
    }

    /**
     * 基础数据的实体类型，用于引用检查；id 为空时没有可检查的数据，返回 null
     *
     * @param entityName 实体标识
     * @param id         待检查的数据id
     */
    public static BasedataEntityType getBaseDataEntityType(String entityName, String id) {
        // A blank id (null, empty or whitespace) short-circuits to null, which
        // baseDataCheckReference then turns into an empty map.
        return StringUtils.isBlank(id) ? null : TaxPeriodHelper.getBaseDataEntityType(entityName, id);
    }

    /**
     * 检查基础数据是否被其他实体引用
     *
     * @return 被引用的数据id（Long）及引用结果；实体类型为空或没有id时为空
     */
    public static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckReference(BasedataEntityType entityType, Object[] ids) {
        // The empty map returned here is immutable, so callers that need to add entries must copy
        // it first.
        if (entityType == null || ArrayUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        return BaseDataRefrenceChecker.checkRefrence(entityType, ids);
    }

    /**
     * 计算频率，id为0或不存在时返回null
     */
    public static DynamicObject getFrequencyDy(long frequencyId) {
        // Zero marks an unset reference, so no load is attempted.
        if (frequencyId == 0L) {
            return null;
        }
        return new HRBaseServiceHelper(ENTITY_FREQUENCY).loadSingle(frequencyId);
    }

    /**
     * 同一期间类型下，编号或名称与此次保存的期间相同的其他期间
     *
     * @param numbers      此次保存的期间编号
     * @param names        此次保存的期间名称
     * @param periodTypeId 期间类型id
     * @param periodIds    此次保存的已有期间id（不与自身比较）
     */
    public static QFilter getPeriodQFilter(Set<String> numbers, Set<String> names, long periodTypeId, List<Long> periodIds) {
        // Number and name are ORed so that a clash on either one is found, and the result is ANDed
        // with the period type; saving number P01 finds another period of the same type that has a
        // different name but is also numbered P01.
        QFilter numberOrName = new QFilter("number", "in", numbers).or(new QFilter("name", "in", names));
        QFilter filter = new QFilter("periodtype.id", "=", periodTypeId).and(numberOrName);
        // When no existing ids are passed, no row is excluded.
        if (periodIds != null && !periodIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", periodIds));
        }
        return filter;
    }

    /**
     * 查询社保期间
     */
    public static List<DynamicObject> queryPeriodDys(String fields, QFilter filter) {
        return Arrays.asList(new HRBaseServiceHelper(ENTITY_PERIOD).query(fields, new QFilter[]{filter}));
    }

    /**
     * 同一国家/地区、同一频度类型的其他期间类型
     *
     * @param countryId     国家/地区id
     * @param frequencyType 频度类型（FrequencyEnum的名称）
     * @param periodTypeId  当前期间类型id（不与自身比较）
     */
    public static QFilter getPeriodTypeQFilter(long countryId, String frequencyType, long periodTypeId) {
        // All three conditions are ANDed; the id condition keeps a type from clashing with its own
        // stored row.
        return new QFilter("country.id", "=", countryId).and(new QFilter("calfrequency.type", "=", frequencyType))
                .and(new QFilter("id", "!=", periodTypeId));
    }

    /**
     * 查询社保期间类型
     */
    public static List<DynamicObject> queryPeriodTypeDys(String fields, QFilter filter) {
        return Arrays.asList(new HRBaseServiceHelper(ENTITY_PERIOD_TYPE).query(fields, new QFilter[]{filter}));
    }

    /**
     * 校验期间的开始日期至结束日期是否与数据库中同一期间类型下的其他期间重叠（含首尾日）。
     * 重叠的期间从 dataEntityList 中移除，并返回其提示信息；未录入开始或结束日期的期间不参与比较。
     */
    public static Map<ExtendedDataEntity, String> validateRepeatDateInDB(List<ExtendedDataEntity> dataEntityList) {
        Map<ExtendedDataEntity, String> msgMap = new LinkedHashMap<>();
        HRBaseServiceHelper periodHelper = new HRBaseServiceHelper(ENTITY_PERIOD);
        Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject periodDy = dataEntity.getDataEntity();
            Date startDate = periodDy.getDate("startdate");
            Date endDate = periodDy.getDate("enddate");
            // Periods missing either date stay in the list and get no message.
            if (startDate == null || endDate == null) {
                continue;
            }
            // Two ranges overlap exactly when each one starts on or before the other ends; Jan
            // 1–Jan 31 and Jan 31–Feb 28 overlap on Jan 31, while Jan 1–Jan 30 and Jan 31–Feb 28
            // do not.
            QFilter filter = new QFilter("periodtype.id", "=", periodDy.getLong("periodtype.id"))
                    .and(new QFilter("id", "!=", periodDy.getLong("id")))
                    .and(new QFilter("startdate", "<=", endDate))
                    .and(new QFilter("enddate", ">=", startDate));
            // The message names one overlapping period; any other overlaps are not listed.
            DynamicObject overlapped = periodHelper.queryOne("number,name,startdate,enddate", filter);
            if (overlapped != null) {
                // The name is preferred, and a blank name falls back to the number.
                String overlappedName = StringUtils.isNotBlank(overlapped.getString("name"))
                        ? overlapped.getString("name") : overlapped.getString("number");
                msgMap.put(dataEntity, ResManager.loadKDString("期间开始日期至期间结束日期与已有期间“{0}”重叠。",
                        "SocInsurancePeriodHelper_0", PROJECT, overlappedName));
                // Removing through the iterator shrinks the caller's list during the loop without
                // a ConcurrentModificationException, and leaves only non-overlapping periods for
                // later checks; the list passed in must support removal.
                iterator.remove();
            }
        }
        return msgMap;
    }

    /**
     * 按期间类型的编号设置生成期间编号和名称，规则与个税期间相同（TaxPeriodHelper.setPeriodNumberAndName）；
     * 期间类型没有计算频率时保留原编号和名称。
     */
    public static void setPeriodInfo(DynamicObject[] periodDys) {
        for (DynamicObject periodDy : periodDys) {
            // The frequency id is read through the period's type; an id of 0 makes getFrequencyDy
            // return null, and the period keeps its current number and name.
            DynamicObject frequency = getFrequencyDy(periodDy.getLong("periodtype.calfrequency.id"));
            if (frequency != null) {
                // The frequency's type string decides how TaxPeriodHelper builds the number and
                // name.
                TaxPeriodHelper.setPeriodNumberAndName(periodDy, periodDy.getDynamicObject("periodtype"),
                        frequency.getString("type"));
            }
        }
    }
}
