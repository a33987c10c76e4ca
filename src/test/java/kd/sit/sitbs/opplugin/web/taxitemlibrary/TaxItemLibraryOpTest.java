/*
 * Checks the tax item operations: the library save for both save and submit, plus enable, delete,
 * unaudit and the tax item type save. item builds a country-1000001 row that passes every save
 * rule, and each case overrides only the fields its rule reads, so every expected message traces
 * back to one field. chinaApp stores an app-country link and a tax task snapshot that lists item
 * 201, and the save, delete and unaudit cases use item 201 as the referenced item.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxItemLibraryOpTest extends OperationTestBase {

    private static final String E = "sitbs_taxitem";

    private static final String P = "“个税项目类别”为“专项附加扣除”的个税项目：";

    private static DynamicObject cat(long id, long country) {
        // Each category is a row holding fbasedataid, whose countrytype is "1" and whose country
        // is given.
        return row(null, "fbasedataid", ref(id, "countrytype", "1", "country", ref(country)));
    }

    /** A valid China amount item; kv overrides fields. */
    private static DynamicObject item(long id, String number, String name, Object... kv) {
        DynamicObject dy = row(E, "id", id, "number", number, "name", name, "countrytype", "1", "country",
            ref(1000001L, "number", "CN"), "taxitemtype", ref(2001L, "country", ref(1000001L)), "caltaxtype", ref(1010L),
            "splitalgo", ref(1010L), "datatype", ref(1030L), "dataround", ref(1010L), "incomeitem", "0", "status", "A",
            "enable", "2", "taxcategories", rows(cat(1010L, 1000001L)));
        // kv is read as field/value pairs applied after the defaults, so a later pair wins and a
        // null value clears the field.
        for (int i = 0; i < kv.length; i += 2) {
            dy.set((String) kv[i], kv[i + 1]);
        }
        return dy;
    }

    /** The China app (currency 7) whose snapshot uses item 201. */
    private static void chinaApp() {
        // Currency 7 on this link is what a saved item of country 1000001 is expected to get.
        store("sitbs_appcountryrel", row(null, "id", 1L, "app", ref(11L, "number", "itc"), "country",
            ref(1000001L, "number", "CN"), "currency", ref(7L)));
        store("itc_taxtasksnapshot", row(null, "id", 501L, "taxtasksnapent", rows(row(null, "taxcategory", ref(1010L),
            "taxitemsnapent", rows(row(null, "taxitem", ref(201L)))))));
        // Item 204 is in country 2000, which has no app link stored.
        store(E, item(201L, "used", "已用"), item(203L, "free", "未用"), item(204L, "noapp", "无应用", "country", ref(2000L)));
    }

    private static List<String> msgs(AbstractOperationServicePlugIn op, String key, DynamicObject... rows) {
        return messages(run(op, E, key, rows));
    }

    @Test
    void saveRefusesSnapshotItemAndSetsCurrency() {
        chinaApp();
        // Item 201 is in the snapshot and is refused. Item 401 is saved with datatype 1030 even
        // though it was given a precision and a length.
        assertEquals(asList("0: 个税项目已经被个税任务快照引用，无法修改。"), msgs(new TaxItemLibrarySaveOp(), "save",
            item(201L, "used", "改"), item(401L, "n1", "收入", "dataprecision", ref(2L), "datalength", "10")));
        DynamicObject saved = stored(E, 401L);
        assertEquals("7", saved.getString("currency.id"));
        // Under datatype 1030 the save drops the length and precision it was given.
        assertNull(saved.get("datalength"));
        assertNull(saved.get("dataprecision"));
        // The refused item keeps its stored name.
        assertEquals("已用", stored(E, 201L).getString("name"));
    }

    @Test
    void sameNameInPurposeRewritten() {
        store(E, item(203L, "dup", "应发工资"));
        // The extra argument names caltaxtype and name together; item 402 reuses the name of
        // stored item 203 under the same caltaxtype and is refused, with its number leading the
        // message.
        assertEquals(asList("0: dup2：在同一用途下，个税项目的名称不允许重复。"), messages(OperationHost.execute(
            new TaxItemLibrarySaveOp(), E, "save", option(), asList(asList("caltaxtype", "name")),
            item(402L, "dup2", "应发工资"), item(403L, "ok", "实发工资"))));
        assertEquals("实发工资", stored(E, 403L).getString("name"));
    }

    @Test
    void nameAndNumberRules() {
        // The number message leaves out the index so that it can be prefixed; replace('0', …)
        // changes only the index, because the name message holds no other '0'.
        String name = "0: 名称不能包含特殊字符、空格、公式判断条件名称，并且不能以数字开头。", number = ": 编码不能包含特殊字符、空格。";
        // Names that start with a digit, contain a space or contain "如果" are refused, as are the
        // numbers "a-b" and "9ab". "$a" with the name "收入_1" passes.
        assertEquals(asList(name, name.replace('0', '1'), name.replace('0', '2'), "3" + number, "4" + number),
            msgs(new TaxItemLibrarySaveOp(), "save", item(0L, "a", "1收入"), item(0L, "b", "收 入"),
                item(0L, "c", "如果收入"), item(0L, "a-b", "甲"), item(0L, "9ab", "乙"), item(0L, "$a", "收入_1")));
    }

    @Test
    void countryRulesStopAtFirstFailure() {
        // Each of the nine rows breaks one country or category rule and gets exactly one message
        // at its own index.
        assertEquals(asList("0: 国家/地区类型为指定时，必须指定国家/地区。", "1: 国家/地区类型为通用时，无需指定国家/地区。",
            "2: 国家/地区和个税项目类别不匹配。", "3: 国家/地区类型为通用，不能导入用途字段的值。", "4: 国家/地区为中国，用途字段必填。",
            "5: 国家/地区为中国，拆分算法字段必填。", "6: 国家/地区为中国，用途为税局返回时，所得项目必填。",
            "7: 个税种类中有通用的种类，但是个税项目的国家/地区不为通用。", "8: 个税种类中有和个税项目的国家/地区不匹配的类型。"),
            msgs(new TaxItemLibrarySaveOp(), "submit", item(0L, "a", "甲", "country", null),
                item(0L, "b", "乙", "countrytype", "0"), item(0L, "c", "丙", "taxitemtype", ref(2L, "country", ref(2000L))),
                item(0L, "d", "丁", "countrytype", "0", "country", null, "taxitemtype", null),
                item(0L, "e", "戊", "caltaxtype", null), item(0L, "f", "己", "splitalgo", null),
                item(0L, "g", "庚", "caltaxtype", ref(1020L), "incomeitem", null),
                item(0L, "h", "辛", "taxcategories", rows(row(null, "fbasedataid", ref(1010L, "countrytype", "0")))),
                item(0L, "i", "壬", "taxcategories", rows(cat(1010L, 2000L)))));
    }

    @Test
    void incomeItemClaimsOneCategoryAndSubmitSkipsSnapshot() {
        chinaApp();
        // inc claims category 1030 and own claims 1040, which stored item 205 already holds.
        Object[] inc = {"caltaxtype", ref(1020L), "incomeitem", "1", "taxcategories", rows(cat(1030L, 1000001L))};
        Object[] own = {"caltaxtype", ref(1020L), "incomeitem", "1", "taxcategories", rows(cat(1040L, 1000001L))};
        // Stored item 208 is an income item on default category 1010, so new income item "a" on
        // 1010 is refused. "b" and "c" both claim 1030, and only the later "c" is refused. "d"
        // names two categories. Item 205 resaving itself and "e" with no categories both pass.
        store(E, item(205L, "inc", "收入", own), item(208L, "inc8", "收入八", "caltaxtype", ref(1020L), "incomeitem", "1"));
        assertEquals(asList("1: 所填个税种类已有所得项目。", "3: 每个个税种类只能有一个所得项目。", "4: 所得项目填“是”时，只能对应一个个税种类。"),
            msgs(new TaxItemLibrarySaveOp(), "submit", item(201L, "used", "改"),
                item(0L, "a", "甲", "caltaxtype", ref(1020L), "incomeitem", "1"), item(0L, "b", "乙", inc),
                item(0L, "c", "丙", inc), item(0L, "d", "丁", "incomeitem", "1", "taxcategories",
                    rows(cat(1010L, 1000001L), cat(1030L, 1000001L))),
                item(205L, "inc", "收入", own), item(0L, "e", "戊", "caltaxtype", ref(1020L), "incomeitem", "1", "taxcategories", rows())));
        // On submit the snapshot check does not run, and item 201 moves to status "B".
        assertEquals("B", stored(E, 201L).getString("status"));
    }

    @Test
    void dataTypeAndSpecialDeductionRulesClearFields() {
        // All failures of the special deduction item come in one message at index 0, while the two
        // numeric rules of row 2 give separate messages.
        assertEquals(asList("0: " + P + "拆分算法必须为“不拆分”；数据类型必须为“金额”；精度尾差处理必须为“四舍五入”；个税种类必须是“正常工资薪金所得”；",
            "1: 数据类型为文本时，数据长度不能为空且不能为0。", "2: 数据类型为数值时，数据精度不能为空。", "2: 数据类型为数值时，精度尾差处理不能为空。"),
            msgs(new TaxItemLibrarySaveOp(), "save", item(0L, "a", "甲", "taxitemtype", ref(1030L, "country",
                ref(1000001L)), "splitalgo", ref(2L), "datatype", ref(1020L), "dataprecision", ref(2L), "dataround", ref(2L),
                "taxcategories", rows(cat(1020L, 1000001L))), item(0L, "b", "乙", "datatype", ref(1010L), "datalength", "0"),
                item(0L, "c", "丙", "datatype", ref(1020L), "dataround", null),
                item(404L, "d", "丁", "datatype", ref(1050L), "datalength", "5", "currency", ref(7L)),
                item(405L, "e", "戊", "country", ref(2000L), "taxitemtype", null, "taxcategories", rows(cat(9L, 2000L)))));
        // Item 404 (datatype 1050) is stored with its length, rounding and currency cleared, and
        // item 405, in country 2000, with caltaxtype, splitalgo and incomeitem cleared.
        DynamicObject date = stored(E, 404L), other = stored(E, 405L);
        assertEquals(asList(null, null, null), asList(date.get("datalength"), date.get("dataround"), date.get("currency")));
        assertEquals(asList(null, null, null), asList(other.get("caltaxtype"), other.get("splitalgo"), other.get("incomeitem")));
    }

    @Test
    void lockedAndCountryFieldsRestored() {
        store(E, item(202L, "locked", "甲", "enable", "1"), item(206L, "open", "乙"), item(207L, "moved", "丙", "status", "B"));
        // Only the stored state is checked after this save, not its messages.
        msgs(new TaxItemLibrarySaveOp(), "save", item(202L, "x2", "甲", "datatype", ref(1020L), "dataprecision", ref(2L)),
            item(206L, "y6", "乙"), item(207L, "moved", "丙", "country", ref(2000L, "number", "US"),
                "taxitemtype", null, "taxcategories", rows(cat(9L, 2000L))));
        // Item 202 was stored with enable "1", and its number and datatype stay as stored, while
        // item 206 (enable "2") takes the new number.
        assertEquals(asList("locked", 1030L), asList(stored(E, 202L).getString("number"), stored(E, 202L).getLong("datatype.id")));
        assertEquals("y6", stored(E, 206L).getString("number"));
        // Stored item 207 (status "B") takes country 2000 but keeps caltaxtype 1010, unlike new
        // item 405 above, whose non-China country cleared it.
        assertEquals(asList(2000L, 1010L), asList(stored(E, 207L).getLong("country.id"), stored(E, 207L).getLong("caltaxtype.id")));
    }

    @Test
    void enableRefusesNumberOrNameOfAuditedChinaItem() {
        // Only row 301 is in country 1000001 with status "C" and not the row being enabled; 305 is
        // in country 2000, 306 has status "B" and 307 is enabled again below.
        store(E, row(null, "id", 301L, "number", "A1", "name", "甲", "country", ref(1000001L), "status", "C", "enable", "1"),
            row(null, "id", 305L, "number", "D4", "name", "丁", "country", ref(2000L), "status", "C", "enable", "1"),
            row(null, "id", 306L, "number", "E5", "name", "戊", "country", ref(1000001L), "status", "B", "enable", "1"),
            row(null, "id", 307L, "number", "F6", "name", "己", "country", ref(1000001L), "status", "C", "enable", "1"));
        // Row 302 repeats the number of 301 and row 303 its name. Row 304 repeats 305's number and
        // 306's name, and row 307 matches itself, so both pass.
        assertEquals(asList("0: “编码” 值 “A1” 已存在，无法启用。", "1: “名称” 值 “甲” 已存在，无法启用。"),
            msgs(new TaxItemEnableOp(), "enable", row(E, "id", 302L, "number", "A1", "name", "乙"),
                row(E, "id", 303L, "number", "B2", "name", "甲"), row(E, "id", 304L, "number", "D4", "name", "戊"),
                row(E, "id", 307L, "number", "F6", "name", "己")));
        assertEquals("1", stored(E, 304L).getString("enable"));
    }

    @Test
    void deleteRefusesSnapshotItem() {
        chinaApp();
        // Item 201 is refused, while 203 and 204 are deleted, leaving one stored row.
        assertEquals(asList("0: 此个税项目已在以往的个税任务中使用，无法删除。"),
            msgs(new TaxItemLibraryDeleteOp(), "delete", stored(E, 201L), stored(E, 203L), stored(E, 204L)));
        assertEquals(1, host.Database.rows(E).size());
    }

    @Test
    void unauditRefusesSnapshotItem() {
        chinaApp();
        assertEquals(asList("0: 此个税项目已在以往的个税任务中使用，无法反审核。"),
            msgs(new TaxItemUnauditOp(), "unaudit", stored(E, 201L), stored(E, 203L)));
        // Unaudit of 203 passes, and its status is back to "A".
        assertEquals("A", stored(E, 203L).getString("status"));
    }

    @Test
    void typeSaveWritesLevelsAndClearsGlobals() {
        store("sitbs_taxitemtype", row(null, "id", 1L, "level", 0L), row(null, "id", 2L, "level", 0L));
        // Each node in "allNodes" carries the level that the save writes back to the stored type
        // of the same id.
        GlobalParam.put("allNodes", asList(ref(1L, "level", 1L), ref(2L, "level", 2L)));
        run(new TaxItemTypeSaveOp(), "sitbs_taxitemtype", "save", row("sitbs_taxitemtype", "id", 3L, "level", 1L));
        assertEquals(asList(1L, 2L), asList(stored("sitbs_taxitemtype", 1L).getLong("level"), stored("sitbs_taxitemtype", 2L).getLong("level")));
        // The save removes "allNodes" after writing the levels, and it still removes it when the
        // list is empty and no rows are passed.
        assertNull(GlobalParam.get("allNodes"));
        GlobalParam.put("allNodes", new ArrayList<>());
        run(new TaxItemTypeSaveOp(), "sitbs_taxitemtype", "save");
        assertNull(GlobalParam.get("allNodes"));
    }
}
