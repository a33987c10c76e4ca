/*
 * Tests that NetTaxAlgoSaveOp allows one formula per tax category and copies a saved formula into
 * task snapshots. snap builds a snapshot with two category entries, 101 and 102, that both start
 * with expression "old". Its task carries a status and a data count for category 101. expr reads
 * back the expression of one snapshot entry after the run.
 */
package kd.sit.sitbs.opplugin.web.nettaxalgo;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class NetTaxAlgoSaveOpTest extends OperationTestBase {

    static final String E = "sitbs_nettaxalgo", S = "itc_taxtasksnapshot";

    static DynamicObject algo(long id, long cat, String expr) {
        return row(E, "id", id, "taxcategory", ref(cat, "name", "C" + cat), "expression", expr);
    }

    static DynamicObject snap(long id, String status, long num) {
        // The task reference reuses the snapshot id. Category 102 always gets a data count of 0,
        // and only category 101 takes num.
        return row(null, "id", id, "taxtask", ref(id, "taskstatus", status, "taxtaskcatgentry",
            rows(row(null, "taxcategory", ref(101), "taxdatanum", num), row(null, "taxcategory", ref(102), "taxdatanum", 0L))),
            "taxtasksnapent",
            rows(row(null, "taxcategory", ref(101), "expression", "old"), row(null, "taxcategory", ref(102), "expression", "old")));
    }

    static String expr(long snap, int entry) {
        return stored(S, snap).getDynamicObjectCollection("taxtasksnapent").get(entry).getString("expression");
    }

    @Test
    void saveKeepsOneFormulaPerCategoryAndUpdatesOpenSnapshots() {
        store(E, algo(50, 102, "x"), algo(51, 101, "y"));
        store(S, snap(1, "0", 0), snap(2, "1", 0), snap(3, "0", 5));
        // Row 0 is stored formula 51 itself and passes. Row 1 adds a second formula for category
        // 101 and row 2 a second one for category 102, so both are refused.
        assertEquals(asList("1: 个税种类[C101]重复设置净税收计算公式", "2: 个税种类[C102]重复设置净税收计算公式"),
            messages(run(new NetTaxAlgoSaveOp(), E, "save", algo(51, 101, "new"), algo(52, 101, "z"), algo(53, 102, "z"))));
        assertEquals("new", stored(E, 51).getString("expression"));
        // Only snapshot 1 (status "0", no data for 101) has its category-101 entry changed to
        // "new". Snapshot 2 differs by status and snapshot 3 has 5 data rows, so both keep "old".
        // The category-102 entry stays "old" because its formula was refused.
        assertEquals(asList("new", "old", "old", "old"), asList(expr(1, 0), expr(1, 1), expr(2, 0), expr(3, 0)));
        assertNull(stored(E, 52));
    }
}
