/*
 * Runs the accumulator save and submit operations through the test host and checks the stored rows
 * and the messages.
 */
package kd.sit.sitbs.opplugin.web.accumulator;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class AccumulatorOpTest extends OperationTestBase {

    static final String E = "sitbs_accumulator";

    /**
     * Builds one member entry row; a null item leaves taxitem empty, and both dates are passed as
     * strings.
     */
    static DynamicObject member(Long item, String start, String end) {
        return row(null, "taxitem", item == null ? null : ref(item), "accmenstartdate", start, "accmemenddate", end);
    }

    static DynamicObject acc(Object... pairs) {
        return row(E, pairs);
    }

    @Test
    void saveGivesIdsAndKeepsCodes() {
        DynamicObject fresh = acc("number", "A1", "entryentity", rows(member(7L, "2024-01-01", "2024-12-31")));
        DynamicObject kept = acc("number", "A2", "accuniquecode", "ACX");
        DynamicObject bad = acc("number", "A3", "entryentity", rows(member(7L, "2024-05-01", "2024-04-30")));
        // One invalid row fails the whole result, yet the two valid rows are still saved, as the
        // stored row count of 2 shows.
        assertFalse(run(new AccumulatorSaveOp(), E, "save", fresh, kept, bad).isSuccess());
        long id = fresh.getLong("id");
        // Ids follow the input order, a blank accuniquecode is filled with AC plus the id, and a
        // code that is already given is kept.
        assertTrue(id > 0 && kept.getLong("id") > id);
        assertEquals("AC" + id, stored(E, id).getString("accuniquecode"));
        assertEquals("ACX", stored(E, kept.getLong("id")).getString("accuniquecode"));
        assertEquals(2, host.Database.rows(E).size());
    }

    @Test
    void submitNeedsMembersAndCommonRules() {
        // Only the first row, which has no member entries, is rejected. In the second row missing
        // dates are not errors and equal dates pass, so that row is saved with status B.
        assertEquals(asList("0: 累加成员分录不为空才允许提交。"),
            messages(run(new AccumulatorSubmitOp(), E, "submit", acc("id", 1L), acc("id", 2L, "entryentity",
                rows(member(7L, "2024-01-01", null), member(8L, null, "2024-01-01"), member(9L, "2024-03-01", "2024-03-01"))))));
        assertEquals("B", stored(E, 2L).getString("status"));
        // All entry errors of one row join into a single message in entry order, and entry 2
        // reports the missing item before its dates.
        assertEquals(asList("0: 累加成员分录第1行：开始日期不能晚于结束日期。"
                + "累加成员分录第2行：请选择个税项目。累加成员分录第2行：开始日期不能晚于结束日期。"),
            messages(run(new AccumulatorSubmitOp(), E, "submit", acc("id", 3L, "entryentity",
                rows(member(7L, "2024-02-01", "2024-01-31"), member(null, "2024-02-01", "2024-01-31"))))));
    }
}
