/*
 * Save operation plugin for the insurance type. It loads the number, name, country and currency
 * fields that SocInsuranceTypeSaveValidator reads, then registers that validator.
 */
package kd.sit.sitbs.opplugin.web.sinsurtype;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SocInsuranceTypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");

        fieldKeys.add("country");
        fieldKeys.add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new SocInsuranceTypeSaveValidator());
    }
}
