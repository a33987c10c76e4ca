package kd.sit.sitbs.opplugin.web.basecfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxGroupOpTest extends OperationTestBase {

    @Test
    void enablingGroupEnablesItsCategoriesOnly() {
        store("sitbs_taxcategory", row(null, "id", 11L, "group", ref(1L), "enable", "0"),
            row(null, "id", 12L, "group", ref(2L), "enable", "0"));

        assertTrue(run(new TaxGroupEnableOp(), "sitbs_taxgroup", "enable",
            row("sitbs_taxgroup", "id", 1L, "number", "G1", "enable", "0")).isSuccess());

        assertEquals("1", stored("sitbs_taxgroup", 1L).getString("enable"));
        assertEquals("1", stored("sitbs_taxcategory", 11L).getString("enable"));
        assertEquals("0", stored("sitbs_taxcategory", 12L).getString("enable"));
    }
}
