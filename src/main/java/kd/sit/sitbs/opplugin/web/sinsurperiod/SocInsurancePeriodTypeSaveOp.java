/*
 * Operation plugin for saving social insurance period types. It loads the calculation frequency
 * and the period-numbering fields with each record, then registers the save validator that checks
 * them.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 社保期间类型保存操作插件
 */
public class SocInsurancePeriodTypeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 操作需要加载的字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calfrequency");
        fieldKeys.add("periodnumberprefix");
        fieldKeys.add("periodnumbersubject");
        fieldKeys.add("periodnumbersuffix");
        fieldKeys.add("serialnumber");
        fieldKeys.add("periodnumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator returns without checking for operation keys other than save and submit.
        e.addValidator(new SocInsurancePeriodTypeSaveValidator());
    }
}
