/*
 * Enable operation plugin for the standard configuration. It loads the country, the insurance type
 * id and name, and the record name, then registers SInsurStandardCfgEnableValidator to look for
 * repeated configurations before enabling.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandardcfg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SInsurStandardCfgEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("country");
        fieldKeys.add("insurtype.id");
        fieldKeys.add("insurtype.name");
        fieldKeys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SInsurStandardCfgEnableValidator());
    }
}
