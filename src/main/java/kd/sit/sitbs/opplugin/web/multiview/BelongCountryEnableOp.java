/*
 * Registers the enable-operation check for country and business type records. It asks the platform
 * to load the country reference with its id and name, plus the business type, because the
 * validator reads these fields from each record.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class BelongCountryEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        ex.getFieldKeys().add("country");
        ex.getFieldKeys().add("country.id");
        ex.getFieldKeys().add("country.name");
        ex.getFieldKeys().add("businesstype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new BelongCountryEnableValidator());
    }
}
