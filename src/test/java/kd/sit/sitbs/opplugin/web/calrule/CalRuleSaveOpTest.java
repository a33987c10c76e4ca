/*
 * Runs CalRuleSaveOp on batches of calculation rules and checks the messages and the stored rows.
 * The numeric prefix of each message is the zero-based position of the refused row in the batch.
 * rule names categories "C"+id and orgs "O"+id, which is why those names appear in the expected
 * texts.
 */
package kd.sit.sitbs.opplugin.web.calrule;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class CalRuleSaveOpTest extends OperationTestBase {

    static final String E = "sitbs_calrule";

    static DynamicObject rule(long id, long boid, long cat, long org, String preset) {
        return row(E, "id", id, "boid", boid, "issyspreset", preset, "taxcategory", ref(cat, "name", "C" + cat),
            "createorg", ref(org, "name", "O" + org));
    }

    @Test
    void saveRefusesPresetAndTakenCategory() {
        store(E, rule(80, 80, 101, 7, "0"), rule(90, 90, 102, 7, "0"));
        // Row 0 reuses boid 80, the id of stored rule 80, and passes. Row 1 takes category 101 in
        // org 7 under a new boid. Row 2 meets stored rule 90. Row 3 is preset. Row 4 is in org 8
        // and passes. The preset message is expected before the category messages.
        assertEquals(asList("3: 预置数据不允许修改。", "1: C101在当前生效日期内，创建组织O7下已经存在计算规则正在审核。",
            "2: C102在当前生效日期内，创建组织O7下已经存在计算规则。"),
            messages(run(new CalRuleSaveOp(), E, "save", rule(81, 80, 101, 7, "0"), rule(82, 82, 101, 7, "0"),
                rule(83, 83, 102, 7, "0"), rule(84, 84, 103, 7, "1"), rule(85, 85, 102, 8, "0"))));
        assertNotNull(stored(E, 81));
        assertNotNull(stored(E, 85));
        assertNull(stored(E, 84));
    }

    @Test
    void presetPassesOtherKeysAndStoredVersionsCount() {
        store(E, rule(80, 0, 101, 7, "0"));
        assertEquals(asList("0: 预置数据不允许修改。"), messages(run(new CalRuleSaveOp(), E, "confirmchange",
            rule(81, 80, 101, 7, "1"))));
        assertTrue(run(new CalRuleSaveOp(), E, "submit", rule(81, 80, 101, 7, "1")).isSuccess());
        // Row 82 shares category 101 and org 7 with stored rule 80 and gets exactly one message
        // under enable.
        assertEquals(1, messages(run(new CalRuleSaveOp(), E, "enable", rule(82, 0, 101, 7, "0"))).size());
        assertTrue(run(new CalRuleSaveOp(), E, "audit", rule(83, 83, 101, 7, "1")).isSuccess());
    }
}
