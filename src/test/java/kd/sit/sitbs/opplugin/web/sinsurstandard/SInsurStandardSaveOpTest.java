/*
 * Checks SInsurStandardSaveOp, which, when the "is_detail_view" option is set, turns a JSON
 * payload read from the distributed cache under the "insur_type_cache_key" option into result
 * entry rows. Each case seeds the cache through cache and saves the standard built by std through
 * OperationHost. It then reads the stored standard back through entry and sub.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SInsurStandardSaveOpTest extends OperationTestBase {

    private static final String E = "sitbs_sinsurstd";

    static DynamicObject std(long id) {
        // The single entry at seq 1 has area 99, so a save that leaves the entries alone still
        // shows area 99 on entry 0.
        return row(E, "id", id, "stdentryentity", rows(row(null, "seq", 1L, "area", ref(99L))));
    }

    static OperationResult save(String... options) {
        return OperationHost.execute(new SInsurStandardSaveOp(), E, "save", option(options), std(1));
    }

    static void cache(String rows) {
        // The dimension names are fixed here and only the rows array changes, so each case passes
        // just its row objects.
        DistributeSessionlessCache.put("p1", "{\"dimNames\":{\"area\":\"参保地\",\"hukou\":\"户籍\"},\"rows\":[" + rows + "]}");
    }

    static DynamicObject entry(int i) {
        return stored(E, 1).getDynamicObjectCollection("stdentryentity").get(i);
    }

    /** The result values of an entry row, as "item:value" joined by commas. */
    static String sub(DynamicObject entry) {
        StringBuilder text = new StringBuilder();
        entry.getDynamicObjectCollection("subentryentity").forEach(
            r -> text.append(text.length() == 0 ? "" : ",").append(r.getLong("insuritem.id")).append(':').append(r.getString("itemvalue")));
        return text.toString();
    }

    @Test
    void writesCachedDimensionRowsIntoResultEntry() {
        // Value 8 of the first row is an empty string and is expected to produce no subentry,
        // while the number 3000 reads back as the text "3000".
        cache("{\"dims\":{\"area\":1,\"hukou\":2},\"values\":{\"7\":\"0.08\",\"8\":\"\"}},"
            + "{\"dims\":{\"area\":1,\"hukou\":3},\"values\":{\"8\":3000}}");
        assertEquals(true, save("is_detail_view", "true", "insur_type_cache_key", "p1").isSuccess());
        DynamicObject first = entry(0);
        assertEquals(2L, first.getLong("hukou.id"));
        assertEquals("7:0.08", sub(first));
        assertEquals("8:3000", sub(entry(1)));
    }

    @Test
    void refusesRowsThatCannotBeWrittenAndSkipsWithoutKeyOrSingleRow() {
        cache("{\"dims\":{\"area\":1,\"hukou\":2}},{\"dims\":{\"hukou\":2}},{\"dims\":{\"area\":1,\"hukou\":2}}");
        // Both messages go to data index 0 and give 1-based row numbers: row 2 lacks area, and row
        // 3 repeats the dimensions of row 1.
        assertEquals(Arrays.asList("0: 第2行的维度“参保地”未填写。", "0: 第3行的维度组合与第1行重复。"),
            messages(save("is_detail_view", "true", "insur_type_cache_key", "p1")));
        // A key with nothing cached under it is refused rather than saved without detail.
        assertEquals(Collections.singletonList("0: 参保标准的明细数据已失效，请重新打开页面后再保存。"),
            messages(save("is_detail_view", "true", "insur_type_cache_key", "lost")));
        assertEquals(true, save("is_detail_view", "true").isSuccess());
        // Without a cache key the entries are not rewritten, so area 99 is still there.
        assertEquals(99L, entry(0).getLong("area.id"));
        // The cache still holds the rows refused above, so a success here shows that the payload
        // is not applied when two standards are saved together.
        OperationResult batch = OperationHost.execute(new SInsurStandardSaveOp(), E, "save",
            option("is_detail_view", "true", "insur_type_cache_key", "p1"), std(1), std(2));
        assertEquals(true, batch.isSuccess());
    }
}
