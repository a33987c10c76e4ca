/*
 * Registers the fetch-item save validator, which checks each row's country against the current app
 * and the fields listed as not modifiable.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasefetchitem;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 取数项配置-保存-操作插件
 *
 */
public class SocInsuranceBaseFetchItemSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SocInsuranceBaseFetchItemSaveValidator());
    }
}
