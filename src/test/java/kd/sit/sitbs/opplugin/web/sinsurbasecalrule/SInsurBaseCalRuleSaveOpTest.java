/*
 * Tests SInsurBaseCalRuleSaveOp with base calculation rules whose entries pair an insurance item
 * with a calculation formula. The setup stores items and formula versions in a layout where each
 * entry check fails for exactly one rule. Each message is prefixed by the zero-based row position,
 * and entry rows are numbered from 1.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasecalrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SInsurBaseCalRuleSaveOpTest extends OperationTestBase {

    private static final String E = "sitbs_basecalrule";

    @BeforeEach
    void data() {
        // Items 1 and 2 are enabled, in country 1000001 and have attribute 1010. Item 3 has
        // attribute 1020, item 4 has country 1000002, and item 5 is disabled.
        store("sitbs_insuranceitem", item(1, 1000001L, 1010L, "1"), item(2, 1000001L, 1010L, "1"),
            item(3, 1000001L, 1020L, "1"), item(4, 1000002L, 1010L, "1"), item(5, 1000001L, 1010L, "0"));
        // Formula 12 first applies from 2024-02-01, formula 13 is not the current version, and
        // formula 14 yields item 1.
        store("hsbs_calformula", formula(11, 1, "1", "2023-01-01"), formula(12, 2, "1", "2024-02-01"),
            formula(13, 2, "0", "2023-01-01"), formula(14, 1, "1", "2024-01-01"), formula(15, 1, "1", "2023-01-01"));
    }

    static DynamicObject item(long id, long country, long attr, String enable) {
        return row(null, "id", id, "country", ref(country), "insurancetypeattr", ref(attr), "status", "C", "enable", enable);
    }

    static DynamicObject formula(long boid, long item, String current, String firstbsed) {
        // The version id is the boid times 10, so boid 14 gets id 140.
        return row(null, "id", boid * 10, "boid", boid, "iscurrentversion", current, "status", "C", "enable", "1",
            "resultitem", ref(item), "firstbsed", firstbsed);
    }

    /** Entry rows from (item, formula, formula create org) triples; formula 0 leaves it empty. */
    static DynamicObject rule(long id, long country, long... e) {
        DynamicObject rule = row(E, "id", id, "number", "R" + id, "country", ref(country), "createorg", ref(1L),
            "ctrlstrategy", "5", "bsed", "2024-01-01");
        // Each triple becomes one entry. seq is i/3+1, so i = 3 gives row 2, and these row numbers
        // appear in the messages.
        for (int i = 0; i < e.length; i += 3) {
            rule.getDynamicObjectCollection("entryentity").add(row(null, "seq", i / 3 + 1, "insuritem", ref(e[i]),
                "calformula", e[i + 1] == 0 ? null : ref(e[i + 1], "createorg", ref(e[i + 2]))));
        }
        return rule;
    }

    @Test
    void savesChinaRulesAndRefusesOtherCountries() {
        // Rule 1 is stored with both entries, including the one without a formula. Rule 2 names
        // country 1000002 and is not stored.
        OperationResult result = run(new SInsurBaseCalRuleSaveOp(), E, "save", rule(1, 1000001L, 1, 14, 1, 2, 0, 0),
            rule(2, 1000002L, 1, 11, 1));
        assertEquals(Arrays.asList("1: 基数计算规则的国家/地区只能为中国。"), messages(result));
        assertEquals(2, stored(E, 1).getDynamicObjectCollection("entryentity").size());
        assertEquals(null, stored(E, 2));
    }

    @Test
    void entryChecksReportFirstFailingCategoryWithRowNumbers() {
        store(E, rule(9, 1000001L));
        DynamicObject moved = rule(9, 1000001L, 3, 0, 0);
        moved.set("createorg", ref(2L));
        // Moved changes its stored create org, and its item 3 has the wrong attribute. Rule 3's
        // rows 1 and 2 hold items 4 and 5. Its repeated formula 11 in rows 3 and 4 is not
        // reported, because only the first failing category is reported. Rule 4 repeats formula
        // 11. Rule 5 uses formula 13 and the unstored 77. Rule 6's formula belongs to org 3. Rule
        // 7 pairs item 2 with formula 14. Rule 8's formula 12 is not yet in force on 2024-01-01.
        OperationResult result = run(new SInsurBaseCalRuleSaveOp(), E, "save", moved,
            rule(3, 1000001L, 4, 0, 0, 5, 0, 0, 1, 11, 1, 1, 11, 1),
            rule(4, 1000001L, 1, 11, 1, 2, 11, 1),
            rule(5, 1000001L, 2, 13, 1, 1, 77, 1),
            rule(6, 1000001L, 1, 15, 3),
            rule(7, 1000001L, 2, 14, 1),
            rule(8, 1000001L, 2, 12, 1, 1, 11, 1));
        assertEquals(Arrays.asList("0: createorg 不允许修改。", "0: 第1行的险种项目不是当前国家/地区有效的缴费基数项目。",
            "1: 第1，2行的险种项目不是当前国家/地区有效的缴费基数项目。", "2: 第2行的规则公式重复。",
            "3: 第1，2行的规则公式不存在当前生效的版本。", "4: 第1行的规则公式不在创建组织可用的范围内。",
            "5: 第1行的规则公式的结果项目与险种项目不一致。", "6: 第1行的规则公式在生效日期尚未生效。"), messages(result));
    }
}
