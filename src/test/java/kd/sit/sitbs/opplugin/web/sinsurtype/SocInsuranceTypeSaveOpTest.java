/*
 * Checks the country, currency and number rules of SocInsuranceTypeSaveOp, both for an ordinary
 * save and for an import flagged through options. type gives the country and the currency the same
 * enable flag, so one argument disables both. The currency id is always 9 and only its number
 * changes between cases.
 */
package kd.sit.sitbs.opplugin.web.sinsurtype;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class SocInsuranceTypeSaveOpTest extends OperationTestBase {

    private static final String TYPE = "sitbs_insurancetype";

    private static DynamicObject type(long id, String number, long country, String currency, String enable) {
        return row(TYPE, "id", id, "number", number, "name", "T" + id, "country", ref(country, "name", "C" + country, "enable", enable),
            "currency", ref(9, "number", currency, "name", currency, "enable", enable));
    }

    @Test
    void saveAllowsOnlyRenminbiForChinaAndEnabledData() {
        // Country 1000001 with USD gets the currency message, and the disabled country and
        // currency of row 502 are reported separately. Row 504 is also disabled but gets only the
        // required-number message.
        assertEquals(asList("0: 国家/地区为中国时，币别只能为人民币。", "1: 国家地区 C2 为禁用状态。", "1: 币种 USD 为禁用状态。",
            "3: 请填写必填项：number。"),
            messages(run(new SocInsuranceTypeSaveOp(), TYPE, "save", type(501, "A", 1000001, "USD", "1"),
                type(502, "B", 2, "USD", "0"), type(503, "C", 1000001, "CNY", "1"), type(504, null, 2, "USD", "0"))));
        assertEquals("CNY", stored(TYPE, 503L).getString("currency.number"));
        // Refused rows are not stored and row 503 is.
        assertEquals(null, stored(TYPE, 504L));
    }

    @Test
    void importKeepsNumberCountryAndAppCountry() {
        // The app "sitbs" is linked to country 1000001, and "currbizappid" names that app, so an
        // imported row in country 2 is refused.
        store("sitbs_appcountryrel", row(null, "app", ref(3, "number", "sitbs"), "country", ref(1000001)));
        store(TYPE, type(511, "A", 1000001, "CNY", "1"), type(512, "B", 1000001, "CNY", "1"));
        // Importing row 511 changes the number of a stored type and is refused. Row 512 fails the
        // currency rule, and new row 514 is stored.
        assertEquals(asList("0: 导入时不允许修改险种的编码、国家/地区。", "1: 险种的国家/地区不是当前应用的国家/地区。",
            "2: 国家/地区为中国时，币别只能为人民币。"), messages(OperationHost.execute(new SocInsuranceTypeSaveOp(), TYPE, "save",
            option("importtag_of_datasource", "true", "currbizappid", "sitbs"), type(511, "A2", 1000001, "CNY", "1"),
            type(513, "C", 2, "USD", "1"), type(512, "B", 1000001, "USD", "1"), type(514, "D", 1000001, "CNY", "1"))));
        assertEquals("D", stored(TYPE, 514L).getString("number"));
    }
}
