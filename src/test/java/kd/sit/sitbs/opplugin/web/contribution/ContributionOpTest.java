/*
 * Tests ContrValueRuleSaveOp and ContributionTypeSaveOp. Each test passes a batch of rows to run
 * and compares the messages, prefixed by the zero-based position of the refused row, and the rows
 * left stored. For value rules, the expected order puts messages about rows in the same batch
 * before messages about stored rules.
 */
package kd.sit.sitbs.opplugin.web.contribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class ContributionOpTest extends OperationTestBase {

    private static final String E = "sitbs_contrvaluerule";

    /**
     * A payer of 0 leaves welpayer null. The wptype "A" rows in these tests use that form, and the
     * messages call such rows general insured-unit rules.
     */
    static DynamicObject rule(long id, String wp, long group, long payer) {
        return row(E, "id", id, "number", "V" + id, "name", "N" + id, "wptype", wp, "valuemethod", "A",
            "iscurrentversion", "1", "group", ref(group, "name", "G" + group),
            "welpayer", payer == 0 ? null : ref(payer, "name", "P" + payer));
    }

    @Test
    void valueRuleSaveChecksValuesAndOneRulePerGroupAndPayer() {
        DynamicObject old = rule(90, "A", 4, 0);
        old.set("iscurrentversion", "0");
        // Stored rule 80 (group 3) blocks row 3 and stored rule 70 (group 2, payer 31) blocks rule
        // 7. Rule 90 for group 4 is not the current version, so rule 4 still saves. Stored rule 5
        // has the same id as the incoming rule 5, so it does not block it.
        store(E, rule(80, "A", 3, 0), old, rule(70, "B", 2, 31), rule(5, "A", 5, 0));
        DynamicObject fixed = rule(6, "B", 6, 0);
        fixed.set("valuemethod", "C");
        DynamicObject zero = rule(1, "A", 1, 0);
        zero.set("valuemethod", "C");
        zero.set("fixedvalue", BigDecimal.ZERO);
        // Expected outcomes by position: row 1 repeats group 1 after row 0, and only the later row
        // is named. Row 2 has fixed method "C" without a value and wptype "B" without a payer, so
        // it gets two messages. Row 0 has a fixed value of zero and gets no message. Rows 6 and 7
        // share group 2 and payer 32, and row 7 is named. Rows 3 and 5 meet stored rules.
        OperationResult result = run(new ContrValueRuleSaveOp(), E, "save", zero, rule(2, "A", 1, 0), fixed,
            rule(3, "A", 3, 0), rule(4, "A", 4, 0), rule(7, "B", 2, 31), rule(8, "B", 2, 32), rule(9, "B", 2, 32),
            rule(5, "A", 5, 0));
        assertEquals(Arrays.asList("1: 1:该基数类型在本次操作中存在多条通用参保单位的数据", "2: N6:取值方式为固定值，请填写固定值",
            "2: N6:参保单位类型为指定，请填写参保单位", "7: 在本次操作中存在多条基数类型为2 通用参保单位为32 的数据",
            "3: G3:该基数类型已存在通用参保单位类型的基数取值规则", "5: 基数类型：G2 在参保单位：P31 下已存在基数取值规则"),
            messages(result));
        assertNotNull(stored(E, 4));
        // Audit of a group-3 rule succeeds even though stored rule 80 would refuse it under save.
        assertEquals(true, run(new ContrValueRuleSaveOp(), E, "audit", rule(11, "A", 3, 0)).isSuccess());
    }

    @Test
    void contributionTypeSaveNeedsChina() {
        DynamicObject china = row("sitbs_contributiontype", "id", 1L, "country", ref(1000001L, "number", "001"));
        DynamicObject other = row("sitbs_contributiontype", "id", 2L, "country", ref(2L, "number", "002"));
        OperationResult result = run(new ContributionTypeSaveOp(), "sitbs_contributiontype", "save", china, other,
            row("sitbs_contributiontype", "id", 3L));
        // Row 2 has no country at all and gets the same message as row 1, whose country has number
        // "002".
        assertEquals(Arrays.asList("1: 中国社保国家或地区必须填写中国", "2: 中国社保国家或地区必须填写中国"), messages(result));
        assertNotNull(stored("sitbs_contributiontype", 1));
        assertEquals(true, run(new ContributionTypeSaveOp(), "sitbs_contributiontype", "submit", other).isSuccess());
    }
}
