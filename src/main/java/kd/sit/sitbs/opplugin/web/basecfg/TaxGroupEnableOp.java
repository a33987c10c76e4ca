package kd.sit.sitbs.opplugin.web.basecfg;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TaxGroupEnableOp extends AbstractOperationServicePlugIn {
    /**
     * Enabling a group cascades to every category under it, inside the same transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        setTaxCategoryEnabled(dataEntities);
    }

    /**
     * 设置税务组下所有税务类别为启用
     */
    private void setTaxCategoryEnabled(DynamicObject[] dataEntities) {
        // 获取税务组id信息
        Set<Long> taxGroupIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            Long id = dataEntity.getLong("id");
            taxGroupIds.add(id);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
        // This includes categories that were disabled on their own before, which are also set back
        // to enabled.
        DynamicObject[] dynamicObjects = helper.query("id,enable",
                new QFilter[]{new QFilter("group.id", "in", taxGroupIds)});
        // If no group has categories, there is nothing to update.
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("enable", "1");
        }
        helper.update(dynamicObjects);
    }
}
