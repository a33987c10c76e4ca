/*
 * Tests three operations that guard how belong-country rows, combined page configs and registered
 * pages may be used. Each test seeds rows with store, runs a batch through run and checks the
 * messages, prefixed by the zero-based row position, and the rows stored afterwards.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class MultiViewOpTest extends OperationTestBase {

    /**
     * Builds a row that starts disabled ("0") with status "C", and names its country "C"+id for
     * the messages.
     */
    private static DynamicObject belong(long id, long country, String type) {
        return row("sitbs_belongcountry", "id", id, "country", ref(country, "name", "C" + country),
            "businesstype", type, "enable", "0", "status", "C");
    }

    @Test
    void belongCountryEnableRefusesBatchTwinsAndUsedCountry() {
        DynamicObject used = belong(9L, 3L, "A");
        used.set("enable", "1");
        // Stored row 9 already enables country 3. Stored row 8 holds country 4 but stays disabled.
        store("sitbs_belongcountry", used, belong(8L, 4L, "A"));
        // Rows 0 and 1 both enable country 1 with type A, so both are refused. Row 2 shares the
        // country but has type B and passes. Row 3 meets enabled stored row 9. Row 4 passes
        // because stored row 8 for country 4 is disabled.
        assertEquals(asList("0: 多条名称为C1的国家/地区数据正在启用，只能选择一条进行操作。",
                "1: 多条名称为C1的国家/地区数据正在启用，只能选择一条进行操作。", "3: 名称为C3的国家/地区已被使用。"),
            messages(run(new BelongCountryEnableOp(), "sitbs_belongcountry", "enable", belong(1L, 1L, "A"),
                belong(2L, 1L, "A"), belong(3L, 1L, "B"), belong(4L, 3L, "A"), belong(5L, 4L, "A"))));
        // Rows that pass are stored with enable set to "1". Refused rows are not stored.
        assertEquals("1", stored("sitbs_belongcountry", 3L).getString("enable"));
        assertEquals("1", stored("sitbs_belongcountry", 5L).getString("enable"));
        assertNull(stored("sitbs_belongcountry", 1L));
        assertNull(stored("sitbs_belongcountry", 4L));
    }

    @Test
    void combinePageCfgRefusesUsedBelongCountryOnlyInCheckedStates() {
        store("sitbp_combinepagecfg", row(null, "id", 90L, "belongcountry", ref(1L), "status", "C", "enable", "1"));
        String e = "sitbp_combinepagecfg";
        // Config 90 already uses belong country 1 while enabled with status "C", so both incoming
        // rows naming it are refused.
        assertEquals(asList("0: 名称为B1的国家/地区归属已被使用。", "1: 名称为B1的国家/地区归属已被使用。"),
            messages(run(new CombinePageCfgCommonOp(), e, "enable",
                row(e, "id", 1L, "belongcountry", ref(1L, "name", "B1"), "status", "C", "enable", "0"),
                row(e, "id", 5L, "belongcountry", ref(1L, "name", "B1"), "status", "C", "enable", "0"))));
        // Under audit, the status "B" row for country 1 is refused. The row for country 2 passes
        // and is stored with status "C".
        assertEquals(asList("0: 名称为B1的国家/地区归属已被使用。"), messages(run(new CombinePageCfgCommonOp(), e, "audit",
            row(e, "id", 2L, "belongcountry", ref(1L, "name", "B1"), "status", "B", "enable", "1"),
            row(e, "id", 3L, "belongcountry", ref(2L), "status", "B", "enable", "1"))));
        assertEquals("C", stored(e, 3L).getString("status"));
        // A submit of a status "A" row for the same used country produces no message.
        assertEquals(asList(), messages(run(new CombinePageCfgCommonOp(), e, "submit",
            row(e, "id", 4L, "belongcountry", ref(1L), "status", "A", "enable", "1"))));
    }

    @Test
    void pageRegDeleteRefusesPagesUsedBySchemes() {
        store("sitbp_pagereg", row(null, "id", 1L), row(null, "id", 2L));
        // Both schemes list page 1 in their entries, so deleting page 1 reports both scheme
        // numbers joined by a comma. Page 2 has no reference and is deleted.
        store("sitbp_combinepagecfg", row(null, "id", 90L, "number", "MV01", "entryentity", rows(row(null, "pagereg", ref(1L)))),
            row(null, "id", 91L, "number", "MV02", "entryentity", rows(row(null, "pagereg", ref(1L)))));
        assertEquals(asList("0: 该页面已被多视图方案引用，请先到多视图方案中移除再操作！多视图方案编码为：MV01,MV02"),
            messages(run(new PageRegDeleteOp(), "sitbp_pagereg", "delete", row("sitbp_pagereg", "id", 1L),
                row("sitbp_pagereg", "id", 2L))));
        assertNull(stored("sitbp_pagereg", 2L));
        assertEquals(1L, stored("sitbp_pagereg", 1L).getLong("id"));
    }
}
