package kd.sit.sitbs.opplugin.web.basecfg;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaxGroupDisableOp extends AbstractOperationServicePlugIn {

    /**
     * Disabling a group cascades to every category under it, inside the same transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        setTaxCategoryDisabled(dataEntities);
    }

    /**
     * 设置税务组下所有税务类别为禁用
     */
    private void setTaxCategoryDisabled(DynamicObject[] dataEntities) {
        // 获取税务组id信息
        Set<Long> taxGroupIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("id");
            taxGroupIds.add(id);
        }
        // 查询并修改税务类别的启用状态
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
        // Categories are matched by their group reference, so every category of each disabled
        // group is found.
        DynamicObject[] dynamicObjects = helper.query("id,enable",
                new QFilter[]{
                        new QFilter("group.id", "in", taxGroupIds)
                });
        // If no group has categories, there is nothing to update.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("enable", "0");
        }
        helper.update(dynamicObjects);
    }
}
