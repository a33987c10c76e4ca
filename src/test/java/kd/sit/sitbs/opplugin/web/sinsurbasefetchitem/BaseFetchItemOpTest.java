/*
 * Tests the save and delete operations for social-insurance base fetch items. The save is run as
 * an import, with app "sitbs" mapped to country 1000001, and is checked against a stored item
 * whose create org is locked. The delete is checked against a fetch config whose entries reference
 * an item.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasefetchitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class BaseFetchItemOpTest extends OperationTestBase {

    private static final String E = "sitbs_basefetchitem";

    static DynamicObject item(long id, long country, long org) {
        return row(E, "id", id, "number", "F" + id, "country", ref(country), "createorg", ref(org), "ctrlstrategy", "5");
    }

    @Test
    void saveChecksImportCountryAndLockedFields() {
        store("sitbs_appcountryrel", row(null, "id", 1L, "app", ref(9L, "number", "sitbs"), "country", ref(1000001L)));
        store(E, item(3, 1000001L, 1));
        // Row 0 matches the app's country. Row 1 does not. Row 2 changes both the country and the
        // create org of stored item 3, so it gets two messages.
        OperationResult result = OperationHost.execute(new SocInsuranceBaseFetchItemSaveOp(), E, "save",
            option("currbizappid", "sitbs", "importtag_of_datasource", "true"), item(1, 1000001L, 1),
            item(2, 1000002L, 1), item(3, 1000002L, 2));
        assertEquals(Arrays.asList("1: 取数项目的国家/地区不是当前应用的国家/地区。", "2: 取数项目的国家/地区不是当前应用的国家/地区。",
            "2: createorg 不允许修改。"), messages(result));
        assertNotNull(stored(E, 1));
        // not an import: the country is free
        assertEquals(true, run(new SocInsuranceBaseFetchItemSaveOp(), E, "save", item(2, 1000002L, 1)).isSuccess());
    }

    @Test
    void deleteRefusesItemsUsedByFetchConfigs() {
        store(E, item(1, 1L, 1), item(2, 1L, 1), item(3, 1L, 1));
        // The config is disabled ("0"), yet its entry referencing item 2 still blocks deletion.
        // Its reference to item 4 points at no stored item.
        store("hsbs_sinsbsfetchcfg", row(null, "id", 9L, "enable", "0",
            "entryentity", rows(row(null, "fetchitem", ref(4L)), row(null, "fetchitem", ref(2L)))));
        OperationResult result = run(new SocInsuranceBaseFetchItemDeleteOp(), E, "delete", item(1, 1L, 1),
            item(2, 1L, 1));
        // Item 1 has no reference and is deleted in the same batch.
        assertEquals(Arrays.asList("1: 数据已被“hsbs_sinsbsfetchcfg”引用，不允许删除。"), messages(result));
        assertNull(stored(E, 1));
        assertNotNull(stored(E, 2));
    }
}
