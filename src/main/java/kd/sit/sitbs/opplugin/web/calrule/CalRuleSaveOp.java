package kd.sit.sitbs.opplugin.web.calrule;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 计算规则，保存的后台校验
 */
public class CalRuleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载必录字段
        List<String> fieldKeys = e.getFieldKeys();
        // taxcategory and createorg form the duplicate key, boid feeds the stored rule lookup, and
        // issyspreset feeds the preset check.
        fieldKeys.add("taxcategory");
        fieldKeys.add("boid");
        fieldKeys.add("issyspreset");
        fieldKeys.add("createorg");
        fieldKeys.add("name");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Each validator filters by operate key itself, so registering it here does not apply it
        // to every operation.
        args.addValidator(new IssyspresetValidator());
        args.addValidator(new TaxCategoryAndBsedValidator());
    }

}
