/*
 * Checks CoanddimRefSaveOp, which links a welfare payer to one or more insurance standards for org
 * 1 from effective date "bsed". payer builds a payer of org 1 at welfare place 5, std builds
 * standard 20 in a form that passes every check, and cref puts them together with boid equal to
 * id. standardAndPayers stores standard 20 and payers 1 and 2 before each case, so the existence
 * checks have something to find.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class CoanddimRefOpTest extends OperationTestBase {
    private static final String E = "sitbs_coanddimref";

    private static DynamicObject payer(long id) {
        return ref(id, "number", "P" + id, "name", "N" + id, "org", ref(1L), "placeofwelfare", ref(5L));
    }

    private static DynamicObject std(Object... pairs) {
        // The default standard has status "C", is enabled, first takes effect on 2024-01-01 and
        // has area 5, so it suits cref's 2024-02-01 and payer area 5. Each pair changes one field
        // to hit one rule.
        DynamicObject std = ref(20L, "name", "S", "status", "C", "enable", "1", "firstbsed", "2024-01-01", "insurarea", ref(5L));
        for (int i = 0; i < pairs.length; i += 2) {
            std.set((String) pairs[i], pairs[i + 1]);
        }
        return row(null, "fbasedataid", std);
    }

    /** A reference of org 1 from 2024-02-01 to the given payer and standards (the valid standard when none). */
    private static DynamicObject cref(long id, DynamicObject payer, DynamicObject... stds) {
        return row(E, "id", id, "boid", id, "welfarepayer", payer, "org", ref(1L), "bsed", "2024-02-01",
            "mulsinsurstd", stds.length == 0 ? rows(std()) : rows(stds));
    }

    @BeforeEach
    void standardAndPayers() {
        store("sitbs_sinsurstd", row(null, "id", 20L));
        store("sitbs_welfarepayer", row(null, "id", 1L), row(null, "id", 2L));
    }

    @Test
    void saveStoresReferenceAndRefusesPayerOfOtherOrg() {
        DynamicObject otherOrg = cref(2L, payer(2L));
        // The payer belongs to org 1 while the reference names org 3.
        otherOrg.set("org", ref(3L));
        assertEquals(asList("1: 填入的社保公积金管理组织与参保单位自身的社保公积金管理组织不一致。"),
            messages(run(new CoanddimRefSaveOp(), E, "save", cref(1L, payer(1L)), otherOrg)));
        assertEquals(1L, stored(E, 1L).getLong("welfarepayer.id"));
        assertNull(stored(E, 2L));
    }

    @Test
    void requiredFieldsAndStandardsChecks() {
        DynamicObject noOrg = cref(2L, payer(1L));
        noOrg.set("org", null);
        DynamicObject noBsed = cref(4L, payer(1L));
        noBsed.set("bsed", null);
        String notFound = "找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。";
        // Row 2 has neither standards nor a date, yet gets only the standards message. Row 5 has
        // two standards, one of them disabled, and gets a single message. Rows 6 and 7 name a
        // standard 21 and a payer 9 that are not stored, row 8 has a first date after bsed, and
        // row 9 has area 6 against the payer's 5.
        assertEquals(asList("0: 请按要求填写“参保单位”。", "1: 请按要求填写“社保公积金管理组织”。", "2: 请按要求填写“参保标准”。",
                "3: 请按要求填写“关联参保标准生效日期”。", "4: " + notFound, "5: " + notFound, "6: 参保标准：T不存在，请检查。",
                "7: 参保单位：N9不存在，请检查。", "8: 关联参保标准生效日期必须大于等于参保标准的最早生效日期。",
                "9: 参保单位所属的参保地与参保标准所属的参保地不一致。"),
            messages(run(new CoanddimRefSaveOp(), E, "save", cref(1L, null), noOrg,
                row(E, "welfarepayer", payer(1L), "org", ref(1L)), noBsed,
                cref(5L, payer(1L), std("status", "B")), cref(6L, payer(1L), std(), std("enable", "0")),
                cref(7L, payer(1L), std("id", 21L, "name", "T")), cref(8L, payer(9L)),
                cref(9L, payer(1L), std("firstbsed", "2024-03-01")), cref(10L, payer(1L), std("insurarea", ref(6L))))));
    }

    @Test
    void onePerPayerInBatchAndStoredAndPayerFixedOnChange() {
        // A stored reference for payer 1 makes any new reference for that payer a repeat.
        store(E, cref(50L, payer(1L)));
        String dup = "参保单位：{0}已存在关联参保标准，导入失败。";
        // With save_type "page" the repeat of a stored payer gets the page wording, while the
        // second batch row for payer 2 gets the import wording.
        assertEquals(asList("0: 参保单位：N1已存在关联参保标准。", "2: " + dup.replace("{0}", "N2")),
            messages(OperationHost.execute(new CoanddimRefSaveOp(), E, "save", option("save_type", "page"),
                cref(1L, payer(1L)), cref(2L, payer(2L)), cref(3L, payer(2L)))));
        // Without that option the repeat of a stored payer uses the import wording.
        assertEquals(asList("0: " + dup.replace("{0}", "N1")), messages(run(new CoanddimRefSaveOp(), E, "save",
            cref(4L, payer(1L)))));
        DynamicObject changed = cref(50L, payer(2L));
        // On confirmchangenoaudit, reference 50 changed to payer 2 is refused, while the unchanged
        // copy at index 1 passes.
        assertEquals(asList("0: 参保单位不允许修改"), messages(run(new CoanddimRefSaveOp(), E, "confirmchangenoaudit",
            changed, cref(50L, payer(1L)))));
        // The first batch stored reference 2 and refused its repeat 3.
        assertEquals(2L, stored(E, 2L).getLong("welfarepayer.id"));
        assertNull(stored(E, 3L));
    }
}
