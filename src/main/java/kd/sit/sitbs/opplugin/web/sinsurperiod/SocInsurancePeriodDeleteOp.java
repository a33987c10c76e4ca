/*
 * Operation plugin for deleting social insurance periods: it adds the entry entity to the
 * properties the framework loads for each record, and registers the delete validator that runs
 * before the records are removed.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 社保期间删除操作插件
 */
public class SocInsurancePeriodDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SocInsurancePeriodDeleteValidator());
    }
}
