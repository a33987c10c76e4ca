/*
 * Adds the fields the save operation must load and attaches InsuredAreaSaveValidator, whose
 * country checks read the country field loaded here.
 */
package kd.sit.sitbs.opplugin.web.sinsurarea;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class InsuredAreaSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs ex) {
        // Without country among the loaded keys, the validator's country.id reads would have no
        // data to check.
        final List<String> fieldKeys = ex.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs ex) {
        ex.addValidator(new InsuredAreaSaveValidator());
    }
}
