/*
 * Makes sure the six fields the tax data grade validator reads are loaded into the records, then
 * registers that validator for the operation.
 */
package kd.sit.sitbs.opplugin.web.datagrade;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 保存操作
 */
public class TaxDataGradeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 添加需要的字段
        List<String> fieldKeys = args.getFieldKeys();
        // Without these keys the entities may not carry the fields, and the validator's null check
        // could fail for values that are actually stored. The list matches MUST_INPUT_FIELDS.
        fieldKeys.add("countrytype");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("createorg");
        fieldKeys.add("taxcategories");
        fieldKeys.add("bsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The validator runs after the fields listed above are prepared.
        args.addValidator(new TaxDataGradeOpSaveValidator());
    }
}
