/*
 * Operation plugin for saving social insurance periods. Before the operation runs, it adds the
 * numbering, period and audit field keys to the properties loaded for each record, then registers
 * the save validator that checks the loaded periods.
 */
package kd.sit.sitbs.opplugin.web.sinsurperiod;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 社保期间保存操作插件
 */
public class SocInsurancePeriodSaveOp extends AbstractOperationServicePlugIn {

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys cover the numbering rule (frequency, prefix, subject, suffix, serial number),
        // the period's own fields, and the creator, modifier and disabler stamps for both the
        // record and the period.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calfrequency");
        fieldKeys.add("periodnumberprefix");
        fieldKeys.add("periodnumbersubject");
        fieldKeys.add("periodnumbersuffix");
        fieldKeys.add("serialnumber");
        fieldKeys.add("periodnumber");
        fieldKeys.add("perioddate");
        fieldKeys.add("periodname");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("disabler");
        fieldKeys.add("disabledate");
        fieldKeys.add("periodmasterid");
        fieldKeys.add("periodenable");
        fieldKeys.add("periodstatus");
        fieldKeys.add("periodindex");
        fieldKeys.add("periodcreator");
        fieldKeys.add("periodcreatetime");
        fieldKeys.add("periodmodifier");
        fieldKeys.add("periodmodifytime");
        fieldKeys.add("perioddisabler");
        fieldKeys.add("perioddisabledate");
        fieldKeys.add("periodissyspreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator itself returns at once for any operation key other than save or submit.
        e.addValidator(new SocInsurancePeriodSaveValidator());
    }
}
