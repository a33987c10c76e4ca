/*
 * Checks how enabling and disabling spreads between tax groups and tax categories, using stored
 * rows and the string flags 1 and 0.
 */
package kd.sit.sitbs.opplugin.web.basecfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxGroupOpTest extends OperationTestBase {

    @Test
    void enablingGroupEnablesItsCategoriesOnly() {
        // Category 11 belongs to group 1 and category 12 to group 2, so only 11 should follow the
        // group.
        store("sitbs_taxcategory", row(null, "id", 11L, "group", ref(1L), "enable", "0"),
            row(null, "id", 12L, "group", ref(2L), "enable", "0"));

        assertTrue(run(new TaxGroupEnableOp(), "sitbs_taxgroup", "enable",
            row("sitbs_taxgroup", "id", 1L, "number", "G1", "enable", "0")).isSuccess());

        assertEquals("1", stored("sitbs_taxgroup", 1L).getString("enable"));
        assertEquals("1", stored("sitbs_taxcategory", 11L).getString("enable"));
        assertEquals("0", stored("sitbs_taxcategory", 12L).getString("enable"));
    }

    @Test
    void disablingGroupDisablesItsCategoriesOnly() {
        store("sitbs_taxcategory", row(null, "id", 11L, "group", ref(1L), "enable", "1"),
            row(null, "id", 12L, "group", ref(2L), "enable", "1"));
        // Group 3 has no categories and no stored row, and the result is not asserted; only the
        // flags of the categories are checked.
        run(new TaxGroupDisableOp(), "sitbs_taxgroup", "disable", row("sitbs_taxgroup", "id", 1L),
            row("sitbs_taxgroup", "id", 3L));
        assertEquals("0", stored("sitbs_taxcategory", 11L).getString("enable"));
        assertEquals("1", stored("sitbs_taxcategory", 12L).getString("enable"));
    }

    @Test
    void enablingCategoryEnablesItsGroup() {
        store("sitbs_taxgroup", row(null, "id", 1L, "enable", "0"), row(null, "id", 2L, "enable", "0"));
        // Category 12 points at group 9, which is not stored, and the operation still succeeds.
        assertTrue(run(new TaxCategoryEnableOp(), "sitbs_taxcategory", "enable",
            row("sitbs_taxcategory", "id", 11L, "group", ref(1L)), row("sitbs_taxcategory", "id", 12L, "group", ref(9L)))
            .isSuccess());
        assertEquals("1", stored("sitbs_taxgroup", 1L).getString("enable"));
        assertEquals("0", stored("sitbs_taxgroup", 2L).getString("enable"));
        // The enabled category itself is saved, even though it was not stored before the run.
        assertEquals("1", stored("sitbs_taxcategory", 12L).getString("enable"));
    }
}
