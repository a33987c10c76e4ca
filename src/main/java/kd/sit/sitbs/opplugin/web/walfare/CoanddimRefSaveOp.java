/*
 * Saves the link between a welfare payer and its insurance standards: it adds each linked
 * standard's earliest effective date to the loaded fields, and it registers CoanddimRefValidator,
 * which runs every check for the operation.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 关联参保标准保存操作插件
 */

public class CoanddimRefSaveOp extends AbstractOperationServicePlugIn {
    // 参保单位ID
    public static final String WELFARE_PAYER_ID = "welfarePayerId";
    // 参保单位
    public static final String WELFARE_PAYER = "welfarepayer";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        List<String> fieldKeys = ex.getFieldKeys();
        // 加载参保标准的最早生效日期，供校验使用
        fieldKeys.add("mulsinsurstd.firstbsed");
        ex.setFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        // Every check for this plug-in lives in the validator, so removing this line would let
        // records be saved unchecked.
        ex.addValidator(new CoanddimRefValidator());
    }
}
