/*
 * Tests InsuranceItemSaveOp on items whose group, attribute, country and data type must agree. The
 * item helper builds a row where they all agree, and each test breaks one part. Each message is
 * prefixed by the zero-based row position, and messages about rows in the same batch are expected
 * before messages about stored rows.
 */
package kd.sit.sitbs.opplugin.web.sinsuritem;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class InsuranceItemSaveOpTest extends OperationTestBase {

    private static final String ITEM = "sitbs_insuranceitem";

    /** An item of China whose group, attribute and data type all agree. */
    private static DynamicObject item(long id, long group, long attr, long dataType) {
        // The same enabled China reference is set on the item, its group and its attribute.
        DynamicObject cn = ref(1, "number", "CN", "name", "中国", "enable", "1");
        // The item and its attribute share data type dataType, and the attribute carries precision
        // 2.
        return row(ITEM, "id", id, "number", "I" + id, "name", "N" + id, "group", ref(group, "name", "G" + group, "country", cn),
            "insurancetypeattr", ref(attr, "name", "P" + attr, "enable", "1", "country", cn,
                "datatype", ref(dataType, "number", "t" + dataType), "dataprecision", ref(2)),
            "country", cn, "datatype", ref(dataType, "number", "t" + dataType), "dataround", "1");
    }

    @Test
    void saveRefusesRepeatedTypeAndAttributeAndSetsPrecision() {
        // Stored item 401 pairs group 201 with attribute 301. Stored item 406 pairs group 203 with
        // attribute 305.
        store(ITEM, row(null, "id", 401L, "number", "I401", "group", ref(201), "insurancetypeattr", ref(301)),
            row(null, "id", 406L, "number", "I406", "group", ref(203), "insurancetypeattr", ref(305)));
        // Item 406 keeps its group and attribute but takes a new number, and its own stored row
        // does not count as a repeat.
        DynamicObject renumbered = item(406, 203, 305, 1020);
        renumbered.set("number", "I406X");
        DynamicObject amount = item(403, 201, 302, 1030);
        amount.set("dataprecision", ref(4));
        // Row 0 repeats stored item 401. Rows 1 and 2 share group 201 and attribute 302, and only
        // row 2 is refused. Rows 3 and 4 pass.
        assertEquals(asList("2: 本次操作存在数据的险种和险种属性相同，请修改数据。", "0: G201 已存在带有 P301 的险种项目。"),
            messages(run(new InsuranceItemSaveOp(), ITEM, "save", item(402, 201, 301, 1020), amount,
                item(404, 201, 302, 1030), item(405, 203, 304, 1020), renumbered)));
        // Item 403, with data type 1030, is stored without a precision even though it was given 4.
        assertNull(stored(ITEM, 403L).get("dataprecision"));
        // Item 405, with data type 1020, is stored with its attribute's precision of 2.
        assertEquals(2L, stored(ITEM, 405L).getLong("dataprecision"));
    }

    @Test
    void saveChecksMandatoryCountryDataTypeAndEnable() {
        DynamicObject foreign = item(411, 201, 301, 1020);
        foreign.set("country", ref(2, "number", "US", "name", "美国", "enable", "0"));
        DynamicObject typed = item(412, 202, 302, 1020);
        typed.set("datatype", ref(1030, "number", "t1030"));
        typed.getDynamicObject("insurancetypeattr").set("enable", "0");
        DynamicObject blank = item(413, 203, 303, 1020);
        blank.set("dataround", null);
        // Foreign's country is "US" and disabled, so it mismatches both its group and its
        // attribute and also fails the enable check. Typed has data type 1030 against its
        // attribute's 1020, and its attribute is disabled. Blank lacks dataround.
        assertEquals(asList("0: 险种项目 N411 的国家地区与险种的国家地区不匹配。", "0: 险种项目 N411 的国家地区与险种属性 P301 的国家地区不匹配。",
            "0: 国家地区 美国 为禁用状态。", "1: 险种项目 N412 的数据类型与险种属性 P302 的数据类型不匹配。", "1: 险种属性 P302 为禁用状态。",
            "2: 请填写必填项：dataround。"), messages(run(new InsuranceItemSaveOp(), ITEM, "submit", foreign, typed, blank)));
    }

    @Test
    void importKeepsStoredFixedFields() {
        // App "sitbs" maps to country 1.
        store("sitbs_appcountryrel", row(null, "app", ref(3, "number", "sitbs"), "country", ref(1)));
        DynamicObject old = item(421, 201, 301, 1020);
        store(ITEM, old);
        DynamicObject renamed = item(421, 201, 301, 1020);
        renamed.set("group", ref(202, "country", ref(1, "number", "CN")));
        renamed.set("name", "Renamed");
        DynamicObject other = item(422, 202, 302, 1020);
        // This country has the number "CN" but id 2, so it is not app sitbs's country 1 and the
        // row is refused.
        other.set("country", ref(2, "number", "CN", "enable", "1"));
        assertEquals(asList("1: 险种项目的国家/地区不是当前应用的国家/地区。"), messages(OperationHost.execute(new InsuranceItemSaveOp(),
            ITEM, "save", option("importtag_of_datasource", "true", "currbizappid", "sitbs"), renamed, other)));
        // The stored item keeps group 201 but takes the new name, so the group change is dropped
        // during an import.
        assertEquals("201/Renamed", stored(ITEM, 421L).getLong("group.id") + "/" + stored(ITEM, 421L).getString("name"));
    }
}
