/*
 * Save operation plug-in for tax period programs. It lists the header and period-entry fields the
 * platform must load onto each record, then adds TaxPeriodPrgSaveValidator, which stops a second
 * enabled program for the same country and frequency.
 */
package kd.sit.sitbs.opplugin.web.period;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class TaxPeriodPrgSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        //个税计算频率字段
        List<String> fieldKeys = ex.getFieldKeys();
        fieldKeys.add("calfrequency");
        fieldKeys.add("periodnumberprefix");
        fieldKeys.add("periodnumbersubject");
        fieldKeys.add("periodnumbersuffix");
        fieldKeys.add("serialnumber");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("disabler");
        fieldKeys.add("disabledate");
        //个税期间主键id
        fieldKeys.add("periodmasterid");
        // The period-prefixed keys are requested along with periodmasterid, so the period-level
        // status, index, preset flag and audit columns are on the loaded record, not only the
        // program's own audit columns.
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
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new TaxPeriodPrgSaveValidator());
    }
}
