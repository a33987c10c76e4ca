/*
 * Runs the save check through NetTaxAlgoSaveValidator. At the end of the save transaction, it
 * copies each saved algorithm's expression into tax task snapshots. For every saved record, it
 * queries itc_taxtasksnapshot rows tied to that record's tax category, overwrites the expression
 * in matching snapshot entries, and saves the queried snapshots back.
 */
package kd.sit.sitbs.opplugin.web.nettaxalgo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

public class NetTaxAlgoSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex){
        ex.addValidator(new NetTaxAlgoSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs ex) {
        // 保存后，更新快照信息的公式
        DynamicObject[] dataEntities = ex.getDataEntities();
        // One helper instance is shared by all records, but each record still triggers its own
        // query and save.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasksnapshot");
        for (DynamicObject dataEntity : dataEntities) {
            updateAlgoInTaxTaskSnapShot(dataEntity,helper);
        }
    }


    private void updateAlgoInTaxTaskSnapShot(DynamicObject dataEntity,HRBaseServiceHelper helper ){
        long taxCategoryId = dataEntity.getLong("taxcategory.id");
        String expression = dataEntity.getString("expression");

        // Limits snapshots to those whose tax task status equals the NO code, whose task has an
        // entry for this category, and whose taxdatanum is 0.
        QFilter filter = new QFilter("taxtask.taskstatus", "=", YesOrNoEnum.NO.getCode());
        // 税种类别条件
        filter.and(new QFilter("taxtask.taxtaskcatgentry.taxcategory.id", "=", taxCategoryId));
        filter.and(new QFilter("taxtask.taxtaskcatgentry.taxdatanum", "=", 0));
        DynamicObject[] taxTaskSnapShotDys = helper.query("id,taxtask,taxtasksnapent.taxcategory,taxtasksnapent.expression", new QFilter[]{filter});
        for (DynamicObject taxTaskSnapShotDy : taxTaskSnapShotDys){
            DynamicObjectCollection taxCategoryEntryDys = taxTaskSnapShotDy.getDynamicObjectCollection("taxtasksnapent");
            for (DynamicObject taxCategoryEntryDy : taxCategoryEntryDys) {
                long taxCategoryIdInSnap = taxCategoryEntryDy.getLong("taxcategory.id");
                // The query matches on the task's category entries, so a snapshot may hold entries
                // for other categories; only the entry for this category is changed.
                if (taxCategoryIdInSnap == taxCategoryId ){
                    taxCategoryEntryDy.set("expression",expression);
                }
            }
        }
        helper.save(taxTaskSnapShotDys);

    }

}
