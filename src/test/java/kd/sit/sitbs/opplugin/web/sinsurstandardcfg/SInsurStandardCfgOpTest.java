/*
 * Checks SInsurStandardCfgSaveOp and SInsurStandardCfgEnableOp, which refuse a second
 * configuration for the same country and insurance type. cfg builds a configuration in country 1
 * whose boid equals its id and whose names come from its id and type. Rows seeded with store are
 * the existing configurations. messages reports each refusal as "data index: text".
 */
package kd.sit.sitbs.opplugin.web.sinsurstandardcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SInsurStandardCfgOpTest extends OperationTestBase {

    private static final String E = "sitbs_sinsurstdcfg";

    static DynamicObject cfg(long id, long type, String status, String enable) {
        // The boid defaults to the id; a case sets boid to another id to make a row a version of
        // that stored configuration.
        return row(E, "id", id, "boid", id, "name", "C" + id, "country", ref(1L), "insurtype", ref(type, "name", "T" + type),
            "status", status, "enable", enable);
    }

    static OperationResult save(String key, String[] options, DynamicObject... data) {
        return OperationHost.execute(new SInsurStandardCfgSaveOp(), E, key, option(options), data);
    }

    @Test
    void saveRefusesSecondAuditedEnabledConfigOfCountryAndType() {
        // Only cfg 1 (type 7, status "C", enable "1") is expected to clash, since cfg 2 has status
        // "A" and cfg 3 is disabled.
        store(E, cfg(1, 7, "C", "1"), cfg(2, 8, "A", "1"), cfg(3, 9, "C", "0"));
        DynamicObject version = cfg(5, 7, "A", "1");
        // This row shares boid 1 with stored cfg 1 and gets no message, so a configuration never
        // clashes with its own business object.
        version.set("boid", 1L);
        OperationResult result = save("save", new String[0], cfg(4, 7, "A", "1"), version, cfg(6, 8, "A", "1"),
            cfg(7, 9, "A", "1"));
        assertEquals(Collections.singletonList("0: 险种“T7”在同一国家/地区下已存在参保标准配置“C1”。"), messages(result));
        // cfg 7 is stored even though cfg 4 failed, so a refusal affects only its own data index.
        assertEquals("A", stored(E, 7).getString("status"));
        // The same type-7 row passes a submit with "isUpgrade", and an unaudit of another type-7
        // row also passes, so neither gets the check.
        assertEquals(true, save("submit", new String[] {"isUpgrade", "true"}, cfg(4, 7, "A", "1")).isSuccess());
        assertEquals(true, save("unaudit", new String[0], cfg(8, 7, "A", "1")).isSuccess());
    }

    @Test
    void auditCountsBatchMatesAndDetailViewChecksResultEntry() {
        // Nothing is stored for this case, so the only clash is between two batch rows of type 7
        // with status "B", and the second one, at index 1, is refused. Type 8 pairs an "A" row
        // with a "B" row and gets no message.
        OperationResult audit = save("audit", new String[0], cfg(1, 7, "B", "1"), cfg(2, 7, "B", "1"),
            cfg(3, 8, "A", "1"), cfg(4, 8, "B", "1"));
        assertEquals(Collections.singletonList("1: 险种“T7”在同一国家/地区下已存在参保标准配置“C1”。"), messages(audit));
        DynamicObject detail = cfg(9, 5, "A", "1");
        // The second row has no item and rows 4 and 5 repeat the items of rows 1 and 2, so one
        // message lists both repeats by their 1-based numbers.
        detail.set("rentryentity", rows(row(null, "insuritem", ref(1L)), row(null), row(null, "insuritem", ref(2L)),
            row(null, "insuritem", ref(1L)), row(null, "insuritem", ref(2L))));
        assertEquals(Arrays.asList("0: 结果分录第2行的险种项目未填写。", "0: 结果分录第4，5行的险种项目重复。"),
            messages(save("save", new String[] {"is_detail_view", "true"}, detail)));
        // The same invalid detail passes once a second configuration joins the batch, so the
        // result entry is checked only when a single row is saved.
        assertEquals(true, save("save", new String[] {"is_detail_view", "true"}, detail, cfg(10, 6, "A", "1")).isSuccess());
    }

    @Test
    void enableRefusesSecondEnabledConfigStoredOrInBatch() {
        store(E, cfg(1, 7, "A", "1"), cfg(2, 8, "C", "0"));
        DynamicObject version = cfg(6, 7, "C", "0");
        version.set("boid", 1L);
        OperationResult result = OperationHost.execute(new SInsurStandardCfgEnableOp(), E, "enable", option(),
            cfg(3, 7, "C", "0"), cfg(4, 8, "C", "0"), cfg(5, 8, "C", "0"), version);
        // cfg 3 clashes with stored enabled cfg 1. cfg 5 clashes with batch mate cfg 4, because
        // stored cfg 2 is disabled and does not count. The version row with boid 1 passes.
        assertEquals(Arrays.asList("0: 参保标准配置“C3”：险种“T7”在同一国家/地区下已存在可用的参保标准配置“C1”，不允许启用。",
            "2: 参保标准配置“C5”：险种“T8”在同一国家/地区下与本次启用的参保标准配置“C4”重复，不允许同时启用。"), messages(result));
        // Enabling writes "1" to cfg 4 and leaves stored cfg 2 disabled.
        assertEquals("1", stored(E, 4).getString("enable"));
        assertEquals("0", stored(E, 2).getString("enable"));
    }
}
