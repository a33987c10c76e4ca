/*
 * Checks TemplateSaveOp and TemplateEnableOp on import and export templates. tmpl sets id, type,
 * enable flag, tax group and scene after the extra pairs. enables joins the stored enable flags of
 * several templates into one string, so one assertion covers all of them.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxTemplateOpTest extends OperationTestBase {

    private static final String T = "sitbs_taxtemplate";

    /** A template of type (1 import, 2 export), enable flag, tax group and scene. */
    private static DynamicObject tmpl(long id, String type, String enable, long group, String scene, Object... more) {
        // more is handed to row as field/value pairs; the five sets below always override it.
        DynamicObject dy = row(T, more);
        dy.set("id", id);
        dy.set("templatetype", type);
        dy.set("enable", enable);
        dy.set("taxgroup", ref(group));
        dy.set("scene", scene);
        return dy;
    }

    private static String enables(long... ids) {
        StringBuilder text = new StringBuilder();
        for (long id : ids) {
            text.append(stored(T, id).getString("enable"));
        }
        return text.toString();
    }

    @Test
    void saveChecksEntriesAndKeepsOneEnabledImport() {
        // In group 7, scene A has import 50 and export 52 and scene B has import 51; in group 8,
        // scene A has import 53. All are enabled.
        store(T, tmpl(50L, "1", "1", 7L, "A"), tmpl(51L, "1", "1", 7L, "B"), tmpl(52L, "2", "1", 7L, "A"),
            tmpl(53L, "1", "1", 8L, "A"));
        // Import rows need importfield plus fieldkey or taxitem, and export rows need exportfield.
        // Templates 64 and 65 have no entries at all, and an empty entry fails first on
        // importfield. Template 67 in group 8 passes.
        assertEquals(asList("1: 第2行分录，导出到本地的字段不能为空。", "2: 第1行分录，从本地导入的字段不能为空。",
            "3: 第1行分录，对应的系统字段不能为空。", "4: 请配置导入导出方案字段关系。", "5: 请配置导入导出方案字段关系。",
            "6: 第1行分录，从本地导入的字段不能为空。"), messages(run(new TemplateSaveOp(), T, "save",
            tmpl(60L, "1", "1", 7L, "A", "entryentity", rows(row(null, "importfield", "a", "taxitem", ref(9L)))),
            tmpl(61L, "2", "1", 7L, "A", "entryentity",
                rows(row(null, "isexport", "1", "exportfield", "a", "fieldkey", "k"), row(null, "isexport", "1"))),
            tmpl(62L, "1", "0", 7L, "A", "entryentity", rows(row(null, "fieldkey", "k"))),
            tmpl(63L, "1", "0", 7L, "A", "entryentity", rows(row(null, "importfield", "a"))),
            tmpl(64L, "1", "0", 7L, "A"), tmpl(65L, "1", "0", 7L, "A"), tmpl(66L, "1", "0", 7L, "A", "entryentity", rows(row(null))),
            tmpl(67L, "1", "1", 8L, "A", "entryentity", rows(row(null, "importfield", "a", "fieldkey", "k"))))));
        // A saved template is stored with status "C".
        assertEquals("C", stored(T, 60L).getString("status"));
        // Saving enabled import 60 disables import 50 of the same group and scene, and 67 disables
        // 53. Import 51 of scene B and export 52 stay enabled, so one import stays enabled per
        // group and scene.
        assertEquals("101101", enables(60L, 50L, 51L, 52L, 53L, 67L));
    }

    @Test
    void enableRefusesImportBatchAndDisablesOtherImports() {
        store(T, tmpl(50L, "1", "1", 7L, "A"), tmpl(51L, "1", "1", 8L, "A"), tmpl(52L, "1", "0", 7L, "A"));
        // Both imports in this batch are refused, but export 54 of the same batch is still
        // enabled.
        assertEquals(asList("0: 导入方案不支持批量启用操作。", "1: 导入方案不支持批量启用操作。"), messages(run(new TemplateEnableOp(), T,
            "enable", tmpl(52L, "1", "0", 7L, "A"), tmpl(53L, "1", "0", 8L, "A"), tmpl(54L, "2", "0", 7L, "A"))));
        assertEquals("101", enables(50L, 52L, 54L));
        // A batch with a single import passes: 52 is enabled and 50, the import of the same group
        // and scene, is disabled, while 51 in group 8 stays on.
        assertEquals(0, messages(run(new TemplateEnableOp(), T, "enable", tmpl(52L, "1", "0", 7L, "A"),
            tmpl(54L, "2", "0", 7L, "A"))).size());
        assertEquals("0111", enables(50L, 51L, 52L, 54L));
    }

    @Test
    void disableKeepsLastEnabledOfScene() {
        store(T, tmpl(50L, "1", "1", 7L, "A"), tmpl(55L, "2", "1", 7L, "A"), tmpl(56L, "2", "1", 7L, "A"),
            tmpl(57L, "2", "1", 7L, "B", "taxcategory", ref(3L)), tmpl(58L, "2", "1", 7L, "B"));
        // The messages are sorted before comparison, so their order does not matter.
        List<String> messages = messages(run(new TemplateEnableOp(), T, "disable", tmpl(50L, "1", "1", 7L, "A"),
            tmpl(55L, "2", "1", 7L, "A"), tmpl(56L, "2", "1", 7L, "A"),
            tmpl(57L, "2", "1", 7L, "B", "taxcategory", ref(3L))));
        Collections.sort(messages);
        String msg = "适用场景下的唯一启用方案不允许禁用。";
        // Import 50 is the only enabled import for its scene and is refused. Of exports 55 and 56
        // in scene A, 55 is disabled and 56 is kept. Export 57 is refused even though 58 is
        // enabled in scene B, so its taxcategory makes a separate scene.
        assertEquals(asList("0: " + msg, "2: " + msg, "3: " + msg), messages);
        assertEquals("10111", enables(50L, 55L, 56L, 57L, 58L));
    }
}
