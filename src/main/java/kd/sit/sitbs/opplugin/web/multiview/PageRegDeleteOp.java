/*
 * Attaches PageRegDeleteValidator to the delete operation; no extra fields are requested, because
 * the validator reads only each record's id.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class PageRegDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new PageRegDeleteValidator());
    }
}
