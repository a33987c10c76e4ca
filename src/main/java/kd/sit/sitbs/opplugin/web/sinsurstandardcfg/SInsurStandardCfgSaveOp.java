/*
 * Save operation plugin for the configuration. It loads the detail entry's data source and
 * calculation rule, the country and insurance type ids, and the status, then registers
 * SInsurStandardCfgSaveValidator, which reads the country, insurance type and status.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandardcfg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SInsurStandardCfgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("dentryentity.datasrc");
        fieldKeys.add("dentryentity.calrule");
        fieldKeys.add("country.id");
        fieldKeys.add("insurtype.id");
        fieldKeys.add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new SInsurStandardCfgSaveValidator());
    }
}
