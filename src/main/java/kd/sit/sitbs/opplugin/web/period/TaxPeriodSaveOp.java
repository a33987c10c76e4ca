/*
 * Save operation plug-in for tax periods. It lists the fields the platform must load, including
 * the entry entity and its seq, and adds TaxPeriodSaveValidator. Just before the operation's
 * transaction, it moves each record's end date and declaration end date to 23:59:59 of the same
 * day. A null date stays null.
 */
package kd.sit.sitbs.opplugin.web.period;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class TaxPeriodSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        List<String> fieldKeys = ex.getFieldKeys();
        // entryentity.seq is requested as its own key, so the entry rows' sequence values are
        // loaded too.
        fieldKeys.add("entryentity");
        //个税计算频率字段
        fieldKeys.add("calfrequency");
        fieldKeys.add("periodnumberprefix");
        fieldKeys.add("periodnumbersubject");
        fieldKeys.add("periodnumbersuffix");
        fieldKeys.add("serialnumber");
        fieldKeys.add("periodnumber");
        fieldKeys.add("perioddate");
        fieldKeys.add("periodname");
        fieldKeys.add("entryentity.seq");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("disabler");
        fieldKeys.add("disabledate");
        //个税期间主键id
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
    public void onAddValidators(final AddValidatorsEventArgs ex) {
        ex.addValidator(new TaxPeriodSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs ex) {
        DynamicObject[] taxPeriods = ex.getDataEntities();
        for (DynamicObject taxPeriod : taxPeriods) {
            Date endDate = taxPeriod.getDate("enddate");
            // With the time at 23:59:59, any whole second of the final day compares as not after
            // the stored end date.
            taxPeriod.set("enddate", setLastTime(endDate));
            Date declareEndDate = taxPeriod.getDate("declareenddate");
            taxPeriod.set("declareenddate", setLastTime(declareEndDate));
        }
    }

    /**
     * Returns the same calendar day at 23:59:59 in the JVM's default time zone, leaving the
     * millisecond field as it was. Example: a date at 00:00:00.000 comes back as 23:59:59.000 of
     * that day.
     */
    private Date setLastTime(Date date) {
        // 未填写的日期保持为空
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }
}
