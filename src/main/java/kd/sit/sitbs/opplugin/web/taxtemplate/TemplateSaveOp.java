/*
 * Handles saving import and export templates. It registers TemplateSaveValidator and sets each
 * entity's status to "C" before the transaction. Inside the transaction it disables other enabled
 * import templates that share a tax group and scene with any enabled non-export template being
 * saved.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 导入导出方案保存操作
 */
public class TemplateSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemplateSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Every saved entity gets status C, whatever value it held before.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // 保存时直接将状态设置为C
            dynamicObject.set("status", "C");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        syncDisable(e.getDataEntities());
    }

    private void syncDisable(DynamicObject[] dataEntities) {
        Set<Long> set = new HashSet<>(16);
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject dy : dataEntities) {
            // Any type other than "2" is taken, as long as the template is enabled.
            if (!dy.getString("templatetype").equals("2") && dy.getBoolean("enable")) {
                list.add(dy);
                // The ids of this batch are kept so that one batch member's query never disables
                // another member of the same save.
                set.add(dy.getLong("id"));
            }
        }
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // 同税组、同场景下其它已启用的导入方案改为禁用
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        for (DynamicObject dyObj : list) {
            // One query per kept template: enabled import templates with its tax group id and
            // scene. Example: saving enabled import A in group G, scene S while B is enabled in G
            // and S sets B's enable to "0" and leaves A alone.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("templatetype", "=", "1");
            qFilter.and("taxgroup.id", "=", dyObj.getLong("taxgroup.id"));
            qFilter.and("scene", "=", dyObj.get("scene"));
            DynamicObject[] templateArr = helper.query("id,enable", new QFilter[] {qFilter});
            for (DynamicObject template : templateArr) {
                if (!set.contains(template.getLong("id"))) {
                    template.set("enable", "0");
                }
            }
            // All queried rows are written back, including batch rows that were not changed.
            helper.update(templateArr);
        }
    }
}
