/*
 * Tests the save and delete operations for tax periods and tax period types. The setup stores two
 * frequencies, three period types and one January 2024 period that later saves can collide with.
 * Numbers and names come out of the save, so byNumber looks rows up by their generated number.
 * Each message is prefixed by the zero-based position of the refused row.
 */
package kd.sit.sitbs.opplugin.web.period;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Database;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxPeriodOpTest extends OperationTestBase {

    private static final String P = "sitbs_taxperiod";

    @BeforeEach
    void periodTypes() {
        // Types 1 and 3 are monthly with prefix "CN". Type 2 is quarterly with prefix "Q", subject
        // "yyyy" and suffix "S".
        store("sitbs_calfrequency", row(null, "id", 11L, "type", "MONTH"), row(null, "id", 12L, "type", "SEASON"));
        store("sitbs_taxperiodprg", row(null, "id", 1L, "calfrequency", ref(11L), "periodnumberprefix", "CN", "serialnumber", 2L),
            row(null, "id", 2L, "calfrequency", ref(12L), "periodnumberprefix", "Q", "periodnumbersubject", "yyyy",
                "periodnumbersuffix", "S", "serialnumber", 2L),
            row(null, "id", 3L, "calfrequency", ref(11L), "periodnumberprefix", "CN", "serialnumber", 2L));
        // Period 100 covers all of January 2024 up to 23:59:59, which the overlap and reference
        // tests rely on.
        store(P, row(null, "id", 100L, "taxperiodprg", ref(1L), "number", "CN202401", "name", "2024年1月",
            "startdate", "2024-01-01", "enddate", "2024-01-31 23:59:59"));
    }

    /**
     * Extra key/value pairs go into the row first, and then the fixed fields overwrite them. The
     * type reference carries only its frequency: 12 (season) for type 2 and 11 (month) otherwise.
     * perioddate becomes the first day of the given month, so "2024-03" gives "2024-03-01".
     */
    private static DynamicObject period(long id, long prg, String month, String start, String end, Object... more) {
        DynamicObject dy = row(P, more);
        dy.set("id", id);
        dy.set("taxperiodprg", ref(prg, "calfrequency", ref(prg == 2L ? 12L : 11L)));
        dy.set("perioddate", month + "-01");
        dy.set("startdate", start);
        dy.set("enddate", end);
        return dy;
    }

    private static DynamicObject byNumber(String number) {
        // Returns the first stored row with that number, or null when none has it.
        return Database.rows(P).stream().filter(dy -> number.equals(dy.getString("number"))).findFirst().orElse(null);
    }

    @Test
    void saveNumbersPeriodAndRefusesOverlap() {
        // Row 1 runs from 2024-01-31 to noon that day, which lies inside stored period 100, so it
        // is refused. Row 0 for March is saved.
        assertEquals(asList("1: 期间日期与已存在的期间“2024年1月”重叠，不允许保存。"), messages(run(new TaxPeriodSaveOp(), P,
            "save", period(0L, 1L, "2024-03", "2024-03-01", "2024-03-31", "declareenddate", "2024-04-15"),
            period(0L, 1L, "2024-01", "2024-01-31", "2024-01-31 12:00:00"))));
        DynamicObject saved = byNumber("CN202403");
        assertEquals("CN202403/2024年3月", saved.getString("number") + "/" + saved.getString("name"));
        // An end date given without a time is stored as 23:59:59 of that day. For example,
        // "2024-03-31" becomes 2024-03-31 23:59:59, and the declaration end date is treated the
        // same way.
        assertEquals("2024-03-31 23:59:59/2024-04-15 23:59:59", String.format("%tF %<tT/%tF %<tT",
            saved.getDate("enddate"), saved.getDate("declareenddate")));
    }

    @Test
    void saveRefusesBadDates() {
        // Row 0 is monthly but spans April to May. Row 1 is quarterly, and its month of May
        // matches neither the start nor the end month. Row 2 ends on its start day. Row 3's
        // declaration start falls after its end. Row 4 has equal declaration dates and passes. Row
        // 5 resaves period 100 unchanged.
        assertEquals(asList("0: 频度类型为月的期间，期间开始日期与期间结束日期应在同一月份。",
            "1: 所属年月与期间开始日期/期间结束日期所在年月不符，可能会出现错误数据。", "2: 期间结束日期须晚于期间开始日期。",
            "3: 申报结束日期须晚于或等于申报开始日期。"), messages(run(new TaxPeriodSaveOp(), P, "save",
            period(0L, 1L, "2024-05", "2024-04-01", "2024-05-31"), period(0L, 2L, "2024-05", "2024-04-01", "2024-06-30"),
            period(0L, 1L, "2024-07", "2024-07-01", "2024-07-01"),
            period(0L, 1L, "2024-08", "2024-08-01", "2024-08-31", "declarestartdate", "2024-09-02",
                "declareenddate", "2024-09-01"),
            period(0L, 1L, "2024-09", "2024-09-01", "2024-09-30", "declarestartdate", "2024-10-01",
                "declareenddate", "2024-10-01"),
            period(100L, 1L, "2024-01", "2024-01-01", "2024-01-31"))));
        // Only period 100 and the September row remain. Resaving period 100 updates that row
        // instead of adding one, so the count is 2, not 3.
        assertEquals(2, Database.rows(P).size());
    }

    @Test
    void saveChecksReferenceAndUniqueNumberName() {
        // Period 101 is referenced by task 900's entry. Period 102 holds the name that a
        // second-quarter period would receive.
        store(P, row(null, "id", 101L, "taxperiodprg", ref(1L), "startdate", "2024-02-01", "enddate", "2024-02-29"),
            row(null, "id", 102L, "taxperiodprg", ref(2L), "number", "X", "name", "2024年第2季度"));
        store("sitbs_taxperiodprg", row(null, "id", 4L, "calfrequency", ref(11L), "periodnumberprefix", "A", "serialnumber", 2L),
            row(null, "id", 5L, "calfrequency", ref(11L), "periodnumberprefix", "B", "serialnumber", 2L));
        store("itc_taxtask", row(null, "id", 900L, "entryentity", rows(row(null, "taxperiod", ref(101L)))));
        // Row 0 changes referenced period 101. Row 2 on type 3 produces CN202401, which type 1's
        // period 100 already uses. Row 3's name meets period 102. Rows 4 to 6 are the same May
        // period: row 4 passes, and only the number message is expected for rows 5 and 6. Row 7
        // saves June. Rows 8 and 9, on prefixes "A" and "B", repeat its name.
        assertEquals(asList("0: 期间数据引用状态发生变更，保存失败。", "2: 期间编码已存在。", "3: 期间名称已存在。",
            "5: 期间编码已存在。", "6: 期间编码已存在。", "8: 期间名称已存在。", "9: 期间名称已存在。"), messages(run(new TaxPeriodSaveOp(), P, "save",
                period(101L, 1L, "2024-02", "2024-02-01", "2024-02-28"), period(0L, 2L, "2024-03", "2024-01-01",
                "2024-03-31"), period(0L, 3L, "2024-01", "2024-01-01", "2024-01-31"),
                period(0L, 2L, "2024-06", "2024-04-01", "2024-06-30"), period(0L, 1L, "2024-05", "2024-05-01", "2024-05-31"),
                period(0L, 1L, "2024-05", "2024-05-01", "2024-05-31"), period(0L, 1L, "2024-05", "2024-05-01", "2024-05-31"),
                period(0L, 1L, "2024-06", "2024-06-01", "2024-06-30"), period(0L, 4L, "2024-06", "2024-06-01", "2024-06-30"),
                period(0L, 5L, "2024-06", "2024-06-01", "2024-06-30"))));
        // The first-quarter row on type 2 is numbered Q2024S01, that is prefix, year, suffix and a
        // two-digit serial.
        assertEquals("2024年第1季度", byNumber("Q2024S01").getString("name"));
        // The three stored periods plus rows 1, 4 and 7 give 6.
        assertEquals(6, Database.rows(P).size());
    }

    @Test
    void deleteKeepsReferencedPeriod() {
        store(P, row(null, "id", 101L, "taxperiodprg", ref(1L)));
        // Here the task references period 101 through its own taxperiod field rather than an
        // entry.
        store("itc_taxtask", row(null, "id", 900L, "taxperiod", ref(101L)));
        assertEquals(asList("1: 存在被引用的个税期间信息，不允许删除。"), messages(run(new TaxPeriodDeleteOp(), P, "delete",
            row(P, "id", 100L), row(P, "id", 101L))));
        assertNull(stored(P, 100L));
        assertNotNull(stored(P, 101L));
    }

    @Test
    void prgSaveRefusesSecondEnabledTypeOfCountryAndFrequency() {
        String prg = "sitbs_taxperiodprg";
        store(prg, row(null, "id", 5L, "country", ref(1L), "calfrequency", ref(11L, "name", "月"), "enable", "1"),
            row(null, "id", 6L, "country", ref(1L), "calfrequency", ref(14L, "name", "年"), "enable", "0"));
        // Row 0 is stored type 5 itself. Row 1 repeats country 1 with the monthly frequency of
        // enabled type 5 and is refused. Row 2 passes because yearly type 6 is disabled. Row 3 is
        // for country 2.
        assertEquals(asList("1: 该国家/地区下已存在频度为“月”的期间类型，不允许重复创建。"), messages(run(new TaxPeriodPrgSaveOp(), prg,
            "save", row(prg, "id", 5L, "country", ref(1L), "calfrequency", ref(11L, "name", "月")),
            row(prg, "id", 7L, "country", ref(1L), "calfrequency", ref(11L, "name", "月")),
            row(prg, "id", 8L, "country", ref(1L), "calfrequency", ref(14L, "name", "年")),
            row(prg, "id", 9L, "country", ref(2L), "calfrequency", ref(11L, "name", "月")))));
        assertNotNull(stored(prg, 9L));
    }
}
