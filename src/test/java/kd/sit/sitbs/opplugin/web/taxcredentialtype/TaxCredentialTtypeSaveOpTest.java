/*
 * Checks TaxCredentialTtypeSaveOp. Nationality type "0" must have no nationality and type "1" must
 * name one. A row is also refused when it repeats the credential type, nationality type and
 * nationality of a stored record other than itself. type passes 0 for no nationality.
 */
package kd.sit.sitbs.opplugin.web.taxcredentialtype;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class TaxCredentialTtypeSaveOpTest extends OperationTestBase {

    static final String E = "sitbs_taxcrdltype";

    static DynamicObject type(long id, long crdl, String natType, long nat, Object country) {
        return row(E, "id", id, "credentialstype", ref(crdl, "name", "T" + crdl), "nationalitytype", natType,
            "nationality", nat == 0 ? null : ref(nat, "name", "N" + nat), "apprelatecountry", country);
    }

    @Test
    void saveChecksNationalityAndStoredRepeats() {
        store(E, type(60, 3, "1", 840, 1000001L), type(61, 1, "0", 0, 1000001L), type(62, 4, "1", 392, 1000002L));
        // The repeat messages follow the nationality messages and are not in index order. Row 75
        // matches stored row 62 except for that row's apprelatecountry of 1000002, and it is
        // saved. Row 61 is the stored record itself.
        assertEquals(asList("1: 国籍类型为通用时，不需要选择国籍。", "2: 国籍类型为指定时，请选择对应国籍。",
            "4: 证件类型：T1，国籍类型：通用，国籍：null在个税证件类型中已存在不能重复添加。",
            "3: 证件类型：T3，国籍类型：指定，国籍：N840在个税证件类型中已存在不能重复添加。"),
            messages(run(new TaxCredentialTtypeSaveOp(), E, "save", type(70, 3, "1", 392, null), type(71, 5, "0", 344, null),
                type(72, 5, "1", 0, null), type(73, 3, "1", 840, null), type(74, 1, "0", 0, null), type(75, 4, "1", 392, null),
                type(61, 1, "0", 0, null))));
        // A row saved with a null apprelatecountry is stored with 1000001.
        assertEquals(1000001L, stored(E, 70).getLong("apprelatecountry"));
        assertNotNull(stored(E, 75));
    }
}
