/*
 * Attaches the contribution type save validator to this operation so its country check runs on
 * save.
 */
package kd.sit.sitbs.opplugin.web.contribution;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class ContributionTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new ContributionTypeSaveValidator());
    }

}
