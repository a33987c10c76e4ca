/*
 * Registers the common check for the page-combination configuration operation. It loads the
 * belong-country reference with its number and name, plus the status and enable fields, which the
 * validator uses to decide which records to check.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CombinePageCfgCommonOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        ex.getFieldKeys().add("belongcountry");
        ex.getFieldKeys().add("belongcountry.number");
        ex.getFieldKeys().add("belongcountry.name");

        ex.getFieldKeys().add("status");
        ex.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new CombinePageCfgCommonValidator());
    }
}
