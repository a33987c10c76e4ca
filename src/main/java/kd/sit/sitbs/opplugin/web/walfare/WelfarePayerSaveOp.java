/*
 * Configures the welfare payer save operation: it asks for extra payer fields to be loaded, and it
 * registers WelfarePayerSaveValidator to check the records being saved.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 参保单位保存
 */
public class WelfarePayerSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        List<String> fieldKeys = ex.getFieldKeys();
        // These keys are loaded onto the entities for this operation in addition to the defaults.
        // basecalrule and org are requested by their id paths.
        fieldKeys.add("lawentity");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("country");
        fieldKeys.add("placeofwelfare");
        fieldKeys.add("bred");
        fieldKeys.add("sinsurdclrule");
        fieldKeys.add("basecalrule.id");
        fieldKeys.add("org.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        // All save checks come from this validator, and this plug-in adds no logic of its own.
        ex.addValidator(new WelfarePayerSaveValidator());
    }
}
