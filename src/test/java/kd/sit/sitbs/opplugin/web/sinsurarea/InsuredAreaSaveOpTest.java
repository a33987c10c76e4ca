/*
 * Tests InsuredAreaSaveOp when rows come in through an import. The importing helper runs the save
 * with the import flag and the current app id as options. The app's country comes from a stored
 * app-country relation, and an area's stored country may not change during an import.
 */
package kd.sit.sitbs.opplugin.web.sinsurarea;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class InsuredAreaSaveOpTest extends OperationTestBase {

    private static final String AREA = "sitbs_insuredarea";

    private static DynamicObject area(long id, long country) {
        return row(AREA, "id", id, "number", "A" + id, "country", ref(country));
    }

    private static List<String> importing(String app, DynamicObject... rows) {
        return messages(OperationHost.execute(new InsuredAreaSaveOp(), AREA, "save",
            option("importtag_of_datasource", "true", "currbizappid", app), rows));
    }

    @Test
    void importKeepsAreasToAppCountryAndStoredCountry() {
        // App "sitbs" maps to country 1, and stored area 601 has country 3.
        store("sitbs_appcountryrel", row(null, "id", 301L, "app", ref(3, "number", "sitbs"), "country", ref(1)));
        store(AREA, area(601, 3));
        // Row 0 is a new area in country 2. Row 1 moves area 601 from country 3 to 1. Row 2 is a
        // new area in country 1 and is stored with that country.
        assertEquals(asList("0: 参保地的国家/地区不是当前应用的国家/地区。", "1: 导入时不允许修改参保地的国家/地区。"),
            importing("sitbs", area(0, 2), area(601, 1), area(602, 1)));
        assertEquals(1L, stored(AREA, 602L).getLong("country.id"));
        // No relation exists for app "hsbs", so even country 1 is refused.
        assertEquals(asList("0: 参保地的国家/地区不是当前应用的国家/地区。"), importing("hsbs", area(603, 1)));
        // Without the import options, area 601 may change to country 2.
        assertTrue(run(new InsuredAreaSaveOp(), AREA, "save", area(601, 2)).isSuccess());
    }
}
