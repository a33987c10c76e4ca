package kd.sit.sitbs.opplugin.web.basecfg;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaxCategoryEnableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载必录字段
        List<String> fieldKeys = e.getFieldKeys();
        // Only the group id is read, so this is the only field loaded.
        fieldKeys.add("group.id");
    }

    /**
     * This runs inside the operation transaction, so the group update commits or rolls back with
     * the category enable.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        setTaxGroupEnabled(dataEntities);
    }

    /**
     * 设置税务类别所属的税务组为启用
     */
    private void setTaxGroupEnabled(DynamicObject[] dataEntities) {
        // 获取税务组id信息
        Set<Long> taxGroupIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // Categories in the same group collapse to one id in the set, so each group is queried
            // and updated once.
            Long taxGroupId = dataEntity.getLong("group.id");
            taxGroupIds.add(taxGroupId);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxgroup");
        DynamicObject[] dynamicObjects = helper.query("id,enable",
                new QFilter[]{new QFilter("id", "in", taxGroupIds)});
        // If no matching group exists, there is nothing to update.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Groups are set to enabled whatever their current state, so already enabled groups
            // are rewritten with the same value.
            dynamicObject.set("enable", "1");
        }
        helper.update(dynamicObjects);
    }
}
