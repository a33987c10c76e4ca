package kd.sit.sitbs.business.socinsurance.period.helper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.FrequencyEnum;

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

    /**
     * 编号主体未设置时，按期间所属年月的四位年份编号
     */
    private static final String DEFAULT_NUMBER_SUBJECT = "yyyy";

    private SocInsurancePeriodHelper() {
    }

    /**
     * 基础数据的实体类型，用于引用检查；id 为空时没有可检查的数据，返回 null
     *
     * @param entityName 实体标识
     * @param id         待检查的数据id
     */
    public static BasedataEntityType getBaseDataEntityType(String entityName, String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * 检查基础数据是否被其他实体引用
     *
     * @return 被引用的数据id（Long）及引用结果；实体类型为空或没有id时为空
     */
    public static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckReference(BasedataEntityType entityType, Object[] ids) {
        if (entityType == null || ArrayUtils.isEmpty(ids)) {
            return Collections.emptyMap();
        }
        return BaseDataRefrenceChecker.checkRefrence(entityType, ids);
    }

    /**
     * 计算频率，id为0或不存在时返回null
     */
    public static DynamicObject getFrequencyDy(long frequencyId) {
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
        QFilter numberOrName = new QFilter("number", "in", numbers).or(new QFilter("name", "in", names));
        QFilter filter = new QFilter("periodtype.id", "=", periodTypeId).and(numberOrName);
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
            if (startDate == null || endDate == null) {
                continue;
            }
            QFilter filter = new QFilter("periodtype.id", "=", periodDy.getLong("periodtype.id"))
                    .and(new QFilter("id", "!=", periodDy.getLong("id")))
                    .and(new QFilter("startdate", "<=", endDate))
                    .and(new QFilter("enddate", ">=", startDate));
            DynamicObject overlapped = periodHelper.queryOne("number,name,startdate,enddate", filter);
            if (overlapped != null) {
                String overlappedName = StringUtils.isNotBlank(overlapped.getString("name"))
                        ? overlapped.getString("name") : overlapped.getString("number");
                msgMap.put(dataEntity, ResManager.loadKDString("期间开始日期至期间结束日期与已有期间“{0}”重叠。",
                        "SocInsurancePeriodHelper_0", PROJECT, overlappedName));
                iterator.remove();
            }
        }
        return msgMap;
    }

    /**
     * 按期间类型的编号设置生成期间编号和名称。
     * 编号 = 编号前缀 + 编号主体（按此日期格式格式化所属年月，未设置时为四位年份，不是日期格式时按原文）+ 编号后缀 + 流水号；
     * 流水号是所属年月在当年的序号（年：1；半年：1-2；季度：1-4；月：1-12），左补0至期间类型“流水号”设置的位数。
     * 名称按频度：2024年、2024年上半年、2024年第1季度、2024年1月。
     * 期间类型没有计算频率或期间没有所属年月时，保留原编号和名称。
     */
    public static void setPeriodInfo(DynamicObject[] periodDys) {
        for (DynamicObject periodDy : periodDys) {
            DynamicObject frequency = getFrequencyDy(periodDy.getLong("periodtype.calfrequency.id"));
            Date periodDate = periodDy.getDate("perioddate");
            if (frequency == null || StringUtils.isBlank(frequency.getString("type")) || periodDate == null) {
                continue;
            }
            FrequencyEnum frequencyEnum = FrequencyEnum.valueOf(frequency.getString("type"));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(periodDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int serial = getSerial(frequencyEnum, month);

            String subject = periodDy.getString("periodtype.periodnumbersubject");
            String subjectText = formatSubject(StringUtils.isBlank(subject) ? DEFAULT_NUMBER_SUBJECT : subject.trim(), periodDate);
            String number = nullToEmpty(periodDy.getString("periodtype.periodnumberprefix")) + subjectText
                    + nullToEmpty(periodDy.getString("periodtype.periodnumbersuffix"))
                    + padSerial(serial, periodDy.getString("periodtype.serialnumber"));
            periodDy.set("number", number);
            periodDy.set("name", getPeriodName(frequencyEnum, year, serial));
        }
    }

    /**
     * 按编号主体的日期格式格式化所属年月；不是有效日期格式的编号主体按原文使用
     */
    private static String formatSubject(String subject, Date periodDate) {
        try {
            return new SimpleDateFormat(subject).format(periodDate);
        } catch (IllegalArgumentException notPattern) {
            return subject;
        }
    }

    /**
     * 所属月份在当年按频度的序号
     */
    private static int getSerial(FrequencyEnum frequencyEnum, int month) {
        switch (frequencyEnum) {
            case HALF_YEAR:
                return (month - 1) / 6 + 1;
            case SEASON:
                return (month - 1) / 3 + 1;
            case MONTH:
                return month;
            default:
                return 1;
        }
    }

    /**
     * 流水号左补0至设置的位数，位数未设置或不是数字时不补
     */
    private static String padSerial(int serial, String serialNumber) {
        int width = serialNumber != null && serialNumber.trim().matches("\\d{1,2}") ? Integer.parseInt(serialNumber.trim()) : 0;
        StringBuilder serialText = new StringBuilder(String.valueOf(serial));
        while (serialText.length() < width) {
            serialText.insert(0, '0');
        }
        return serialText.toString();
    }

    private static String getPeriodName(FrequencyEnum frequencyEnum, int year, int serial) {
        String yearText = String.valueOf(year);
        switch (frequencyEnum) {
            case HALF_YEAR:
                return serial == 1
                        ? ResManager.loadKDString("{0}年上半年", "SocInsurancePeriodHelper_2", PROJECT, yearText)
                        : ResManager.loadKDString("{0}年下半年", "SocInsurancePeriodHelper_3", PROJECT, yearText);
            case SEASON:
                return ResManager.loadKDString("{0}年第{1}季度", "SocInsurancePeriodHelper_4", PROJECT, yearText, serial);
            case MONTH:
                return ResManager.loadKDString("{0}年{1}月", "SocInsurancePeriodHelper_5", PROJECT, yearText, serial);
            default:
                return ResManager.loadKDString("{0}年", "SocInsurancePeriodHelper_1", PROJECT, yearText);
        }
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
