/*
 * Supports saving tax periods in three ways: it finds a period entity's base data type and asks
 * the platform which periods are referenced elsewhere, it rejects periods whose dates overlap
 * stored periods of the same period type, and it fills each period's number and name from its
 * period type's numbering settings. The overlap check loads the stored periods of all the involved
 * types in one query, groups them by type and compares calendar days as yyyyMMdd integers.
 * Numbering loads the period types and then their calculation frequencies, in two batched queries,
 * before it sets any fields. setPeriodNumberAndName can also be called on its own with a period
 * type and a frequency name.
 */
package kd.sit.sitbs.business.taxperiod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefrenceChecker;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.TaxFrequencyEnum;

/**
 * 个税期间帮助类：引用检查、期间日期重叠校验、按期间类型的编码规则生成期间编码和名称
 */
public class TaxPeriodHelper {

    private static final String ENTITY_TAX_PERIOD = "sitbs_taxperiod";

    private static final String ENTITY_TAX_PERIOD_PRG = "sitbs_taxperiodprg";

    private static final String ENTITY_CAL_FREQUENCY = "sitbs_calfrequency";

    /** 编码主体未设置时，所属年月按此格式（四位年份）进入编码 */
    private static final String DEFAULT_NUMBER_SUBJECT = "yyyy";

    private TaxPeriodHelper() {
    }

    /**
     * 期间实体的基础资料类型。同一实体的每一行类型相同，类型只由实体名决定；id 为调用方所查的那一行。
     *
     * @return 基础资料类型；实体不是基础资料时为null
     */
    public static BasedataEntityType getBaseDataEntityType(String entityName, String id) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return entityType instanceof BasedataEntityType ? (BasedataEntityType) entityType : null;
    }

    /**
     * 检查这些期间是否被其它实体的数据引用
     *
     * @return 被引用的期间，键为期间id（Long）
     */
    public static Map<Object, BaseDataCheckRefrenceResult> baseDataCheckReference(BasedataEntityType entityType,
            Object[] ids) {
        // A null type, which getBaseDataEntityType gives for an entity that is not base data, or
        // an empty id array returns an empty map without calling the checker.
        if (entityType == null || ids == null || ids.length == 0) {
            return new HashMap<>(0);
        }
        return BaseDataRefrenceChecker.checkRefrence(entityType, ids);
    }

    /**
     * 校验期间日期是否与库中同一期间类型的其它期间重叠（按天比较，首尾相接的同一天也算重叠）。
     * 重叠的数据从 dataEntityList 中移除，并返回各自的提示信息。
     */
    public static Map<ExtendedDataEntity, String> validateRepeatDateInDB(List<ExtendedDataEntity> dataEntityList) {
        // LinkedHashMap keeps the messages in the order of the input list.
        Map<ExtendedDataEntity, String> msgMap = new LinkedHashMap<>(dataEntityList.size());
        Set<Long> prgIds = new HashSet<>(dataEntityList.size());
        Set<Long> periodIds = new HashSet<>(dataEntityList.size());
        for (ExtendedDataEntity dataEntity : dataEntityList) {
            DynamicObject period = dataEntity.getDataEntity();
            prgIds.add(period.getLong("taxperiodprg.id"));
            // New periods have id 0 and are not stored yet, so only saved ids are kept out of the
            // stored query; the rows of one batch are not compared with one another.
            if (period.getLong("id") != 0L) {
                periodIds.add(period.getLong("id"));
            }
        }
        // 本次保存的期间在库中的旧数据不参与比较
        QFilter filter = new QFilter("taxperiodprg.id", "in", prgIds);
        filter.and("id", "not in", periodIds);
        DynamicObject[] storedPeriods = new HRBaseServiceHelper(ENTITY_TAX_PERIOD)
                .query("id,number,name,taxperiodprg.id,startdate,enddate", new QFilter[]{filter});
        // Stored periods are grouped by period type so each entity is compared only with periods
        // of its own type.
        Map<Long, List<DynamicObject>> storedByPrg = new HashMap<>(prgIds.size());
        for (DynamicObject stored : storedPeriods) {
            storedByPrg.computeIfAbsent(stored.getLong("taxperiodprg.id"), key -> new ArrayList<>()).add(stored);
        }
        // An explicit iterator lets rejected entities be removed from the caller's list during the
        // loop.
        for (Iterator<ExtendedDataEntity> iterator = dataEntityList.iterator(); iterator.hasNext(); ) {
            ExtendedDataEntity dataEntity = iterator.next();
            DynamicObject period = dataEntity.getDataEntity();
            DynamicObject overlapped = findOverlapped(period,
                    storedByPrg.getOrDefault(period.getLong("taxperiodprg.id"), Collections.emptyList()));
            if (overlapped != null) {
                // The message names the overlapped period by its name, or by its number when the
                // name is blank.
                String periodName = StringUtils.isBlank(overlapped.getString("name"))
                        ? overlapped.getString("number") : overlapped.getString("name");
                msgMap.put(dataEntity, ResManager.loadKDString("期间日期与已存在的期间“{0}”重叠，不允许保存。",
                        "TaxPeriodHelper_0", "sit-sitbs-business", periodName));
                iterator.remove();
            }
        }
        return msgMap;
    }

    /**
     * 第一个与该期间日期重叠的期间；该期间缺少开始或结束日期时不比较
     */
    private static DynamicObject findOverlapped(DynamicObject period, List<DynamicObject> storedPeriods) {
        // Dates become yyyyMMdd integers, so comparing the ints compares calendar days and ignores
        // the time of day.
        int startDay = toDay(period.getDate("startdate"));
        int endDay = toDay(period.getDate("enddate"));
        if (startDay == 0 || endDay == 0) {
            return null;
        }
        for (DynamicObject stored : storedPeriods) {
            int storedStartDay = toDay(stored.getDate("startdate"));
            int storedEndDay = toDay(stored.getDate("enddate"));
            // A stored period missing either date is skipped and never counts as an overlap.
            if (storedStartDay == 0 || storedEndDay == 0) {
                continue;
            }
            // Two closed ranges overlap when each starts no later than the other ends. Example:
            // stored 20240101 to 20240131 and new 20240131 to 20240229 give 20240101 <= 20240229
            // and 20240131 <= 20240131, so two periods that share one end day overlap.
            if (storedStartDay <= endDay && startDay <= storedEndDay) {
                return stored;
            }
        }
        return null;
    }

    /** yyyyMMdd，空日期为0 */
    private static int toDay(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.getInstance uses the default time zone. Example: 5 March 2024 gives 2024*10000
        // + 3*100 + 5 = 20240305; MONTH is zero-based, hence the +1.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 按期间类型的编码设置生成各期间的编码和名称（规则见 setPeriodNumberAndName）
     */
    public static void setTaxPeriodInfo(DynamicObject[] taxPeriods) {
        // Period type ids are collected first so each lookup table needs only one query.
        Set<Long> prgIds = new HashSet<>(taxPeriods.length);
        for (DynamicObject taxPeriod : taxPeriods) {
            prgIds.add(taxPeriod.getLong("taxperiodprg.id"));
        }
        Map<Long, DynamicObject> prgMap = new HashMap<>(prgIds.size());
        Arrays.stream(new HRBaseServiceHelper(ENTITY_TAX_PERIOD_PRG).query(
                "id,calfrequency,periodnumberprefix,periodnumbersubject,periodnumbersuffix,serialnumber",
                new QFilter[]{new QFilter("id", "in", prgIds)}))
                .forEach(prg -> prgMap.put(prg.getLong("id"), prg));
        Set<Long> frequencyIds = new HashSet<>(prgIds.size());
        for (DynamicObject taxPeriod : taxPeriods) {
            // A period whose type is neither stored nor carried on the period adds no frequency
            // and is not numbered.
            DynamicObject prg = getPeriodPrg(taxPeriod, prgMap);
            if (prg != null) {
                frequencyIds.add(prg.getLong("calfrequency.id"));
            }
        }
        Map<Long, String> frequencyTypeMap = new HashMap<>(frequencyIds.size());
        Arrays.stream(new HRBaseServiceHelper(ENTITY_CAL_FREQUENCY).query("id,type",
                new QFilter[]{new QFilter("id", "in", frequencyIds)}))
                .forEach(frequency -> frequencyTypeMap.put(frequency.getLong("id"), frequency.getString("type")));
        for (DynamicObject taxPeriod : taxPeriods) {
            DynamicObject prg = getPeriodPrg(taxPeriod, prgMap);
            if (prg != null) {
                // frequencyTypeMap has no entry for a frequency missing from the database, so that
                // period gets a null type.
                setPeriodNumberAndName(taxPeriod, prg, frequencyTypeMap.get(prg.getLong("calfrequency.id")));
            }
        }
    }

    /**
     * 按期间类型的编码设置生成一个期间的编码和名称（个税期间、社保期间共用）：
     * 编码 = 前缀 + 编码主体（所属年月按此日期格式格式化，未设置时为四位年份，不是日期格式时按原文）+ 后缀 + 流水号；
     * 流水号为所属年月在当年按频度的序号（年：1，半年：1-2，季度：1-4，月：1-12），左补0至流水号位数（serialnumber）；
     * 名称按频度：2024年、2024年上半年、2024年第1季度、2024年1月。
     * 没有频度（TaxFrequencyEnum 的名称）或所属年月时保留原编码和名称。
     */
    public static void setPeriodNumberAndName(DynamicObject period, DynamicObject periodType, String frequencyType) {
        Date periodDate = period.getDate("perioddate");
        if (periodDate == null || StringUtils.isBlank(frequencyType)) {
            return;
        }
        // The type must be the exact name of a TaxFrequencyEnum constant; any other non-blank text
        // makes valueOf throw IllegalArgumentException.
        TaxFrequencyEnum frequency = TaxFrequencyEnum.valueOf(frequencyType);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(periodDate);
        int year = calendar.get(Calendar.YEAR);
        // Example: a period dated May 2024 with SEASON frequency, prefix P, blank subject, no
        // suffix and serialnumber 2 gives serial (5-1)/3+1 = 2, number P + 2024 + 02 = P202402 and
        // name 2024年第2季度.
        int serial = getSerialInYear(frequency, calendar.get(Calendar.MONTH) + 1);
        String subject = periodType.getString("periodnumbersubject");
        period.set("number", nullToEmpty(periodType.getString("periodnumberprefix"))
                + formatSubject(StringUtils.isBlank(subject) ? DEFAULT_NUMBER_SUBJECT : subject.trim(), periodDate)
                + nullToEmpty(periodType.getString("periodnumbersuffix"))
                + leftPad(String.valueOf(serial), periodType.getInt("serialnumber")));
        period.set("name", getPeriodLabel(frequency, year, serial));
    }

    /** 按编码主体的日期格式格式化所属年月；不是有效日期格式的编码主体按原文使用 */
    private static String formatSubject(String subject, Date periodDate) {
        try {
            // Each call builds a new SimpleDateFormat with the subject as its pattern. The
            // constructor throws IllegalArgumentException for a pattern it cannot parse, such as
            // one holding an unquoted letter that is not a pattern letter, and that subject is
            // then used word for word.
            return new SimpleDateFormat(subject).format(periodDate);
        } catch (IllegalArgumentException notPattern) {
            return subject;
        }
    }

    /** 库中的期间类型；未保存的期间类型取期间上携带的 */
    private static DynamicObject getPeriodPrg(DynamicObject taxPeriod, Map<Long, DynamicObject> prgMap) {
        DynamicObject prg = prgMap.get(taxPeriod.getLong("taxperiodprg.id"));
        return prg != null ? prg : taxPeriod.getDynamicObject("taxperiodprg");
    }

    /** 期间在所属年度中的序号 */
    private static int getSerialInYear(TaxFrequencyEnum frequency, int month) {
        // Example: month 8 gives 8 for MONTH, (8-1)/3+1 = 3 for SEASON and (8-1)/6+1 = 2 for
        // HALF_YEAR; every other frequency gives 1.
        switch (frequency) {
            case MONTH:
                return month;
            case SEASON:
                return (month - 1) / 3 + 1;
            case HALF_YEAR:
                return (month - 1) / 6 + 1;
            default:
                return 1;
        }
    }

    /**
     * Builds the localized name from the frequency, year and serial. Half-years pick the upper or
     * lower label by serial, and frequencies other than month, season and half-year get the year
     * alone.
     */
    private static String getPeriodLabel(TaxFrequencyEnum frequency, int year, int serial) {
        String yearText = String.valueOf(year);
        switch (frequency) {
            case MONTH:
                return ResManager.loadKDString("{0}年{1}月", "TaxPeriodHelper_1", "sit-sitbs-business",
                        yearText, String.valueOf(serial));
            case SEASON:
                return ResManager.loadKDString("{0}年第{1}季度", "TaxPeriodHelper_2", "sit-sitbs-business",
                        yearText, String.valueOf(serial));
            case HALF_YEAR:
                return serial == 1
                        ? ResManager.loadKDString("{0}年上半年", "TaxPeriodHelper_3", "sit-sitbs-business", yearText)
                        : ResManager.loadKDString("{0}年下半年", "TaxPeriodHelper_4", "sit-sitbs-business", yearText);
            default:
                return ResManager.loadKDString("{0}年", "TaxPeriodHelper_5", "sit-sitbs-business", yearText);
        }
    }

    /**
     * Prepends zeros until the text reaches the given length. A length at or below the text
     * length, including zero or a negative value, returns the text unchanged. Example: ("3", 3)
     * gives 003.
     */
    private static String leftPad(String text, int length) {
        StringBuilder padded = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }

    private static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }
}
