/*
 * Adds the item fields that the save validator reads to the loaded properties, then registers that
 * validator on the operation.
 */
package kd.sit.sitbs.opplugin.web.sinsuritem;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 *  功能描述：保存时前置校验
 *
 */
public class InsuranceItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adding these keys puts these fields on the data entities given to the validator, which
        // reads group, country, type attribute, data type, precision and rounding.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("group");
        fieldKeys.add("country");
        fieldKeys.add("insurancetypeattr");
        fieldKeys.add("datatype");
        fieldKeys.add("dataprecision");
        fieldKeys.add("dataround");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new InsuranceItemSaveValidator());
    }
}
