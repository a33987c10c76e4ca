/*
 * Sets up unaudit for tax items. It adds country to the loaded fields and registers
 * TaxItemUnauditValidator, which uses that country to decide whether each item may be unaudited.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @description 税项目库反审核程序
 */
public class TaxItemUnauditOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaxItemUnauditValidator());
    }
}
