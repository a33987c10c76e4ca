/*
 * Tests the save and delete operations for social-insurance period types and periods. Periods
 * carry their type as a reference, and the save derives each period's number and name from the
 * type's prefix, subject, suffix and frequency. Each message is prefixed by the zero-based row
 * position.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SocInsurancePeriodOpTest extends OperationTestBase {

    private static final String TYPE = "sitbs_sinsurperiodtype";
    private static final String PERIOD = "sitbs_sinsurperiod";

    private static DynamicObject type(long country, String freq, Object... pairs) {
        // The frequency reference has id 0 and holds only its type. The pairs are then set one
        // field at a time.
        DynamicObject dy = row(TYPE, "country", ref(country), "calfrequency", ref(0, "type", freq));
        for (int i = 0; i < pairs.length; i += 2) {
            dy.set((String) pairs[i], pairs[i + 1]);
        }
        return dy;
    }

    private static DynamicObject period(long id, Object periodType, String start, String end, String date) {
        return row(PERIOD, "id", id, "periodtype", periodType, "startdate", start, "enddate", end, "perioddate", date);
    }

    private static String saved(String number) {
        // Returns the name of the last stored row with that number, so a new row wins over an
        // earlier one that has the same number.
        return Database.rows(PERIOD).stream().filter(dy -> number.equals(dy.getString("number"))).reduce((a, b) -> b)
            .map(dy -> dy.getString("name")).orElse(null);
    }

    /** Monthly type 701 (frequency 504), numbered "SB" + year + 2-digit serial. */
    private static DynamicObject monthType() {
        store("sitbs_calfrequency", row(null, "id", 504L, "type", "MONTH"));
        // Only the frequency is stored. Type 701 exists just as this reference carried by each
        // period row.
        return ref(701, "name", "月度", "calfrequency", ref(504), "periodnumberprefix", "SB", "serialnumber", "2");
    }

    @Test
    void typeSaveRefusesSecondTypeOfCountryAndFrequency() {
        store(TYPE, type(1, "MONTH", "id", 701L, "endday", "31"));
        // Row 0 repeats country 1 with monthly frequency and is refused. Row 1 is for country 2.
        // Row 2 is stored type 701 itself and updates its end day to 28.
        OperationResult result = run(new SocInsurancePeriodTypeSaveOp(), TYPE, "save",
            type(1, "MONTH", "endday", "30"), type(2, "MONTH", "endday", "30"), type(1, "MONTH", "id", 701L, "endday", "28"));
        assertEquals(asList("0: 该国家/地区下已存在频度为“月”的期间类型，不允许重复创建。"), messages(result));
        // 2 rows: type 701 and the country-2 type.
        assertEquals(2, Database.rows(TYPE).size());
        assertEquals("28", stored(TYPE, 701L).getString("endday"));
    }

    @Test
    void typeSaveChecksSerialNumberAndEndDay() {
        // Row 0 has a quarterly serial of 3. Row 2 is monthly without an end day. Rows 1 and 3
        // stay within 1 or 2. Row 4, with no frequency type, gets no message.
        OperationResult result = run(new SocInsurancePeriodTypeSaveOp(), TYPE, "submit",
            type(1, "SEASON", "serialnumber", "3"), type(2, "HALF_YEAR", "serialnumber", "2"), type(3, "MONTH"),
            type(4, "YEAR", "serialnumber", "1"), type(5, null));
        assertEquals(asList("0: 频度为年、半年、季度的期间类型，流水号只能为1或2。", "2: 频度为月的期间类型，期间结束日不能为空。"),
            messages(result));
    }

    @Test
    void typeDeleteKeepsReferencedTypes() {
        store(TYPE, row(null, "id", 701L), row(null, "id", 702L));
        store(PERIOD, row(null, "id", 801L, "periodtype", ref(701)));
        // Type 701 is referenced by period 801 and is kept. Type 702 is deleted.
        OperationResult result = run(new SocInsurancePeriodTypeDeleteOp(), TYPE, "delete",
            row(TYPE, "id", 701L), row(TYPE, "id", 702L));
        assertEquals(asList("0: 存在被引用的社保期间信息，不允许删除。"), messages(result));
        assertEquals(701L, stored(TYPE, 701L).getLong("id"));
        assertNull(stored(TYPE, 702L));
    }

    @Test
    void periodSaveNumbersPeriodAndRefusesOverlap() {
        DynamicObject t = monthType();
        DynamicObject jan = period(801, ref(701), "2024-01-01", "2024-01-15", "2024-01-01");
        jan.set("name", "2024年1月");
        store(PERIOD, jan);
        // Row 0 starts on 2024-01-15, the last day of stored period 801, and is refused. Row 1 is
        // saved. Row 2 is period 801 itself, shortened to 2024-01-14, and its own stored row does
        // not count as an overlap.
        OperationResult result = run(new SocInsurancePeriodSaveOp(), PERIOD, "save",
            period(0, t, "2024-01-15", "2024-01-31", "2024-01-01"), period(0, t, "2024-03-01", "2024-03-31", "2024-03-01"),
            period(801, t, "2024-01-01", "2024-01-14", "2024-01-01"));
        assertEquals(asList("0: 期间开始日期至期间结束日期与已有期间“2024年1月”重叠。"), messages(result));
        // The March period is numbered "SB" + 2024 + "03" and named 2024年3月.
        assertEquals("2024年3月", saved("SB202403"));
    }

    @Test
    void periodSaveChecksDatesInOrder() {
        DynamicObject t = monthType();
        store("sitbs_calfrequency", row(null, "id", 501L, "type", "YEAR"));
        DynamicObject year = ref(702, "calfrequency", ref(501));
        // Period 805 is referenced by an hsas_file row, so changing its dates is refused.
        store(PERIOD, period(805, ref(701), "2023-05-01", "2023-05-31", "2023-05-01"));
        store("hsas_file", row(null, "id", 1L, "period", ref(805)));
        // Row 0 lacks a start date. Row 1 lacks a period month. Row 2 is monthly but spans two
        // months. Row 3's January month does not match February dates. Row 4 changes referenced
        // period 805. Row 5 is yearly with its start after its end. Rows 6 and 7, with no type or
        // a bare type 703, get no message.
        OperationResult result = run(new SocInsurancePeriodSaveOp(), PERIOD, "save",
            period(0, t, null, "2024-01-31", "2024-01-01"), period(0, t, "2024-01-01", "2024-01-31", null),
            period(0, t, "2024-01-01", "2024-02-29", "2024-02-01"), period(0, t, "2024-02-01", "2024-02-29", "2024-01-01"),
            period(805, t, "2023-05-01", "2023-05-30", "2023-05-01"), period(0, year, "2024-12-31", "2024-01-01", "2024-01-01"),
            period(0, null, null, null, null), period(0, ref(703), null, null, null));
        assertEquals(asList("0: 期间开始日期和期间结束日期不能为空。", "1: 所属年月不能为空。",
            "2: 频度类型为月的期间，期间开始日期与期间结束日期应在同一月份。", "3: 所属年月与期间结束日期所在年月不符，可能会出现错误数据。",
            "4: 期间数据引用状态发生变更，保存失败。", "5: 期间开始日期必须早于期间结束日期。"), messages(result));
    }

    @Test
    void periodSaveNumberAndNameUniqueWithinType() {
        store("sitbs_calfrequency", row(null, "id", 503L, "type", "SEASON"));
        // Expected numbers join prefix, two-digit year, suffix and a two-digit quarter. The July
        // 2024 quarter gives S-24Q03.
        DynamicObject t = ref(702, "name", "季度", "calfrequency", ref(503), "periodnumberprefix", "S-",
            "periodnumbersubject", "yy", "periodnumbersuffix", "Q", "serialnumber", "2");
        // Period 813 belongs to type 709, so its number S-24Q04 does not block type 702.
        store(PERIOD, row(null, "id", 811L, "periodtype", ref(702), "number", "S-24Q01"),
            row(null, "id", 812L, "periodtype", ref(702), "name", "2024年第2季度"),
            row(null, "id", 813L, "periodtype", ref(709), "number", "S-24Q04"));
        // Row 0 gets S-24Q01, which is taken, and row 1 gets a name that is taken. Row 2 takes
        // S-24Q03, so rows 3 and 4 in September repeat it. Row 5 is saved as S-24Q04.
        OperationResult result = run(new SocInsurancePeriodSaveOp(), PERIOD, "save",
            period(0, t, "2024-01-01", "2024-03-31", "2024-03-01"), period(0, t, "2024-04-01", "2024-06-30", "2024-06-01"),
            period(0, t, "2024-07-01", "2024-08-31", "2024-08-01"), period(0, t, "2024-09-01", "2024-09-30", "2024-09-01"),
            period(0, t, "2024-09-01", "2024-09-30", "2024-09-01"), period(0, t, "2024-10-01", "2024-12-31", "2024-12-01"));
        assertEquals(asList("0: 期间类型“季度”下已存在编码为“S-24Q01”的期间。", "1: 期间类型“季度”下已存在名称为“2024年第2季度”的期间。",
            "3: 期间类型“季度”下已存在编码为“S-24Q03”的期间。", "4: 期间类型“季度”下已存在编码为“S-24Q03”的期间。"), messages(result));
        assertEquals("2024年第4季度", saved("S-24Q04"));
    }

    @Test
    void periodDeleteRefusesReferencedPeriods() {
        store(PERIOD, row(null, "id", 801L), row(null, "id", 802L));
        store("hsas_file", row(null, "id", 1L, "period", ref(801)));
        // Period 801 is referenced by a file and is kept. Period 802 is deleted.
        OperationResult result = run(new SocInsurancePeriodDeleteOp(), PERIOD, "delete",
            row(PERIOD, "id", 801L), row(PERIOD, "id", 802L));
        assertEquals(asList("0: 存在被引用的社保期间信息，不允许删除。"), messages(result));
        assertNull(stored(PERIOD, 802L));
    }
}
