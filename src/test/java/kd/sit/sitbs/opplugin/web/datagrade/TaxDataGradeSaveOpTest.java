/*
 * Runs TaxDataGradeSaveOp on one complete row and one incomplete row. Only the complete row may be
 * stored.
 */
package kd.sit.sitbs.opplugin.web.datagrade;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxDataGradeSaveOpTest extends OperationTestBase {

    @Test
    void saveNeedsEveryRequiredField() {
        String e = "sitbs_taxdatagrade";
        // Row 1 has an empty name and no country type or bsed. It is expected to produce the
        // required-fields message twice, while row 0 passes.
        assertEquals(asList("1: 请按要求填写必填项。", "1: 请按要求填写必填项。"),
            messages(run(new TaxDataGradeSaveOp(), e, "save",
                row(e, "id", 1L, "createorg", ref(7), "number", "D1", "name", "N", "countrytype", "1",
                    "taxcategories", rows(), "bsed", "2024-01-01"),
                row(e, "id", 2L, "createorg", ref(7), "number", "D2", "name", "", "taxcategories", rows()))));
        assertNotNull(stored(e, 1L));
        assertNull(stored(e, 2L));
    }
}
