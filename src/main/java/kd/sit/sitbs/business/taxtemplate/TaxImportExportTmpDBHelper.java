/*
 * Reads and updates stored import and export templates for the tax module.
 * queryTemplatesByEnableStatus returns the rows that match whatever filter the caller builds,
 * together with the scope fields. syncDisable disables stored enabled import templates that
 * compete with the enabled imports of a batch.
 */
package kd.sit.sitbs.business.taxtemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 个税导入导出方案的数据库操作
 */
public class TaxImportExportTmpDBHelper {

    private static final String ENTITY_TAX_TEMPLATE = "sitbs_taxtemplate";

    /** 方案类型：导入 */
    private static final String TEMPLATE_TYPE_IMPORT = "1";

    private static final String ENABLE = "1";

    private static final String DISABLE = "0";

    private TaxImportExportTmpDBHelper() {
    }

    /**
     * 库中符合条件的方案（带适用场景的各字段）
     */
    public static DynamicObject[] queryTemplatesByEnableStatus(QFilter filter) {
        return new HRBaseServiceHelper(ENTITY_TAX_TEMPLATE).query(
                "id,number,enable,templatetype,scenetype,scene,taxgroup.id,taxcategory.id", new QFilter[]{filter});
    }

    /**
     * 同一个税组、同一场景下只保留一个启用的导入方案：对其中每个启用的导入方案，
     * 把库中同税组、同场景的其它已启用导入方案改为禁用；本批次内的方案不改。
     */
    public static void syncDisable(DynamicObject[] templates) {
        Set<Long> batchIds = new HashSet<>(templates.length);
        List<DynamicObject> enabledImports = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            batchIds.add(template.getLong("id"));
            // Export templates and disabled imports in the batch cause no change, but the ids of
            // all batch rows are still collected so that none of them is ever disabled.
            if (TEMPLATE_TYPE_IMPORT.equals(template.getString("templatetype")) && template.getBoolean("enable")) {
                enabledImports.add(template);
            }
        }
        if (enabledImports.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_TAX_TEMPLATE);
        for (DynamicObject template : enabledImports) {
            // Competing templates are matched on the enabled flag, the import type, the tax group
            // and the scene; the scene type and the tax category are not part of the match.
            QFilter filter = new QFilter("enable", "=", ENABLE);
            filter.and("templatetype", "=", TEMPLATE_TYPE_IMPORT);
            filter.and("taxgroup.id", "=", template.getLong("taxgroup.id"));
            filter.and("scene", "=", template.get("scene"));
            filter.and("id", "not in", batchIds);
            // The method runs one query and one update for each enabled import; only id and enable
            // are loaded, and enable is set to 0 before helper.update writes the rows back.
            DynamicObject[] others = helper.query("id,enable", new QFilter[]{filter});
            if (others.length == 0) {
                continue;
            }
            for (DynamicObject other : others) {
                other.set("enable", DISABLE);
            }
            helper.update(others);
        }
    }
}
