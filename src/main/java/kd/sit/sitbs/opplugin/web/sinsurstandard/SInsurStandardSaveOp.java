/*
 * Save operation plugin for the standard. It asks the platform to load the stdentryentity and
 * subentryentity entry collections with the records, then registers SInsurStandardSaveValidator to
 * check them before saving.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SInsurStandardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("stdentryentity");
        fieldKeys.add("subentryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SInsurStandardSaveValidator());
    }
}
