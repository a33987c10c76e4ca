/*
 * Attaches the contribution value-rule save validator to this operation, so its checks run on each
 * record the operation handles.
 */
package kd.sit.sitbs.opplugin.web.contribution;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ContrValueRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        //添加校验器
        ex.addValidator(new ContrValueRuleSaveValidator());
    }
}
