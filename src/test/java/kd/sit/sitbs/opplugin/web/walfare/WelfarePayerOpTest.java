/*
 * Tests the welfare payer save and audit operations by pushing batches of payer rows through
 * OperationHost, then checking the row-indexed error messages, the stored rows and the set of used
 * legal entities. payer() builds a row that passes the save checks. Each test breaks one field per
 * row, so each expected message lands on a known index. Within a test the steps run in order, and
 * later steps rely on the rows, parameters and used legal entities that earlier steps leave
 * behind.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.sit.sitbs.opplugin.web.OperationTestBase;

class WelfarePayerOpTest extends OperationTestBase {
    private static final String E = "sitbs_welfarepayer";

    /** A payer of China in org 1 that passes every check; pairs override fields. */
    private static DynamicObject payer(long id, Object... pairs) {
        // The defaults are org 1, country id 7 numbered CN, and an enabled place of welfare SZ
        // whose country is the same id 7. The country and place checks therefore pass unless a
        // pair changes one of these.
        DynamicObject dy = row(E, "id", id, "number", "P" + id, "name", "N" + id, "org", ref(1L),
            "country", ref(7L, "number", "CN"), "bred", "2024-01-01",
            "placeofwelfare", ref(5L, "name", "SZ", "enable", "1", "country", ref(7L, "number", "CN")));
        // Pairs alternate name and value, so an odd count throws on the last name; a null value
        // sets that field to null, which the mandatory-field test relies on.
        for (int i = 0; i < pairs.length; i += 2) {
            dy.set((String) pairs[i], pairs[i + 1]);
        }
        return dy;
    }

    private static OperationResult save(OperateOption option, DynamicObject... rows) {
        // This overload passes no unique field groups, so OperationHost runs only the plug-in's
        // validators and skips its own unique check.
        return OperationHost.execute(new WelfarePayerSaveOp(), E, "save", option, rows);
    }

    @Test
    void saveStoresGoodPayerAndRefusesDisabledPlace() {
        OperationResult result = save(option(), payer(1L),
            payer(2L, "placeofwelfare", ref(6L, "name", "GZ", "enable", "0")));
        // Only row 1 (payer 2) is refused; OperationHost leaves failed rows out before storing, so
        // payer 1 is stored and payer 2 is not.
        assertEquals(asList("1: 参保地GZ 为禁用状态。"), messages(result));
        assertEquals("P1", stored(E, 1L).getString("number"));
        assertNull(stored(E, 2L));
    }

    @Test
    void mandatoryFieldsAndLegalEntitySwitch() {
        assertEquals(asList("0: 请按要求填写“编码”。", "1: 请按要求填写“业务开始日期”。"),
            messages(save(option(), payer(1L, "number", null), payer(2L, "bred", null), payer(3L))));
        // Storing the isrellawentity parameter as true makes the legal entity required, so the
        // untouched payer 4 now fails at index 0.
        store("bos_appparameter", row(null, "app", "sitbs", "org", ref(100000L), "name", "isrellawentity", "value", true));
        assertEquals(asList("0: 请按要求填写“法律实体”。"), messages(save(option(), payer(4L))));
    }

    @Test
    void countryRuleAndImportChecks() {
        // The rule's country id 8 differs from the payer's 7, so rows 0 and 1 fail on country. Row
        // 2 keeps country 7, but its create org 2 lies outside org 1. Row 3 changes the payer's
        // country number to US while the place stays CN.
        DynamicObject rule = ref(30L, "country", ref(8L), "createorg", ref(1L));
        assertEquals(asList("0: 申报名单规则国家/地区与参保单位国家/地区不匹配。", "1: 基数计算规则国家/地区与参保单位国家/地区不匹配。",
                "2: 基数计算规则的创建组织不在参保单位创建组织范围内。", "3: 参保单位 N4 与填写的参保地 SZ 国家/地区不匹配。"),
            messages(save(option(), payer(1L, "sinsurdclrule", rule), payer(2L, "basecalrule", rule),
                payer(3L, "basecalrule", ref(31L, "country", ref(7L), "createorg", ref(2L))),
                payer(4L, "country", ref(7L, "number", "US")))));
        // Payer 1 is stored so the import check has a stored row to compare against, and only
        // country 7 is linked to app sitbs. With the import tag set, row 0 changes payer 1's
        // number, row 1 uses country 8, and row 2 passes.
        store(E, payer(1L));
        store("sitbs_appcountryrel", row(null, "app", ref(9L, "number", "sitbs"), "country", ref(7L)));
        OperateOption imp = option("importtag_of_datasource", "1", "currbizappid", "sitbs");
        assertEquals(asList("0: 导入时不允许修改社保公积金管理组织、编码、国家/地区、参保地。",
                "1: 参保单位的国家/地区不是当前应用的国家/地区。"),
            messages(save(imp, payer(1L, "number", "X"), payer(2L, "country", ref(8L, "number", "CN")), payer(3L))));
    }

    @Test
    void legalEntityPropertyAndOneLegalEntityPerPayer() {
        DynamicObject law = ref(40L, "number", "L1", "entitytype", "1", "propctl", "4");
        DynamicObject law2 = ref(42L, "number", "L2", "entitytype", "3");
        store(E, payer(1L, "lawentity", law));
        String used = "该法律实体已被参保单位【{0}】引用，请重新选择法律实体。";
        // Row 0's legal entity lacks the payer property. The id-0 row and payer 3 both reuse law,
        // which is already held by stored payer 1 (N1).
        assertEquals(asList("0: 填写的法律实体不具备参保单位属性", "1: " + used.replace("{0}", "N1"), "2: " + used.replace("{0}", "N1")),
            messages(save(option(), payer(0L, "lawentity", ref(41L, "entitytype", "2", "propctl", "1")),
                payer(0L, "lawentity", law), payer(3L, "lawentity", law))));
        // Payer 3 clashes with stored N1. Payers 4 and 5 share law2 inside one batch, and only the
        // later row (index 2) is reported, naming N4.
        assertEquals(asList("0: " + used.replace("{0}", "N1"), "2: " + used.replace("{0}", "N4")), messages(save(option(),
            payer(3L, "lawentity", law), payer(4L, "lawentity", law2), payer(5L, "lawentity", law2))));
        // Resaving payer 1 with its own legal entity passes, so a payer's own stored row does not
        // count as a clash.
        assertTrue(save(option(), payer(1L, "lawentity", law)).isSuccess());
    }

    @Test
    void auditRecordsLegalEntitiesAndCancelsWhenOneIsShared() {
        // Payer 3 has no legal entity, so only 40 and 41 are recorded.
        assertTrue(run(new WelfarePayerAuditOp(), E, "audit",
            payer(1L, "lawentity", ref(40L)), payer(2L, "lawentity", ref(41L)), payer(3L)).isSuccess());
        assertEquals(asList(40L, 41L), new ArrayList<>(HRMServiceHelper.getUsedLawEntities()));
        // Status C comes from OperationHost's fixed change for the audit key.
        assertEquals(asList("C", "C"), asList(stored(E, 2L).getString("status"), stored(E, 3L).getString("status")));
        // Unaudit sets status A and releases payer 1's entity 40, leaving only 41 in use.
        assertTrue(run(new WelfarePayerAuditOp(), E, "unaudit", payer(1L, "lawentity", ref(40L)), payer(3L)).isSuccess());
        assertEquals("A", stored(E, 3L).getString("status"));
        assertEquals(Collections.singleton(41L), HRMServiceHelper.getUsedLawEntities());
        // Payers 4 and 5 share entity 42. The message shows the failure is raised in
        // beginOperationTransaction, before OperationHost stores any row. So payer 4 is not stored
        // either, and the used set stays as it was.
        OperationResult failed = run(new WelfarePayerAuditOp(), E, "audit",
            payer(4L, "lawentity", ref(42L)), payer(5L, "lawentity", ref(42L)));
        assertFalse(failed.isSuccess());
        assertEquals("参保单位审核操作失败！【WelfarePayerAuditOp.beginOperationTransaction exception:"
            + "legal entity 42 of payer P5 is already used by payer 4】", failed.getMessage());
        assertNull(stored(E, 4L));
        assertEquals(Collections.singleton(41L), HRMServiceHelper.getUsedLawEntities());
    }
}
