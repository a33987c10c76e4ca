/*
 * Registers a validator on the fetch-item delete operation that blocks deleting items still
 * referenced by a fetch configuration.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasefetchitem;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 取数项配置-删除-操作插件
 *
 */

public class SocInsuranceBaseFetchItemDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SocInsuranceBaseFetchItemDeleteValidator());
    }
}
