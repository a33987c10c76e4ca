/*
 * Operation plug-in for deleting tax periods. It makes the platform load the entryentity field
 * with each record, and adds TaxPeriodDeleteValidator, which rejects records that are still
 * referenced elsewhere.
 */
package kd.sit.sitbs.opplugin.web.period;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 删除时存在引用时不允许删除
 */
public class TaxPeriodDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        List<String> fieldKeys = ex.getFieldKeys();
        fieldKeys.add("entryentity");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new TaxPeriodDeleteValidator());
    }
}
