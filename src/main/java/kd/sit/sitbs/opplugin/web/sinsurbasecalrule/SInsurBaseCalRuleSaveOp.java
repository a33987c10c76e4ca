/*
 * Adds the fields that SInsurBaseCalRuleSaveValidator reads and registers that validator for the
 * base calculation rule save operation.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasecalrule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * description: 保存校验
 */
public class SInsurBaseCalRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs preparePropertysEventArgs) {
        // The entry keys, calformula, insuritem and createorg.id let the validator walk
        // entryentity rows and compare each row's formula and item against the rule's country,
        // bsed and creating org.
        final List<String> fieldKeys = preparePropertysEventArgs.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("bsed");
        fieldKeys.add("country");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("calformula");
        fieldKeys.add("insuritem");
        fieldKeys.add("createorg.id");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new SInsurBaseCalRuleSaveValidator());
    }
}
