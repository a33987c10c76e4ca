/*
 * Blocks saving or submitting a tax period program when another enabled program already exists for
 * the same country and calculation frequency name. Each record runs its own database query, which
 * excludes the record's own id. Only stored records are compared, never two records in the same
 * batch.
 */
package kd.sit.sitbs.opplugin.web.period;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;

public class TaxPeriodPrgSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Any other operation key skips the check entirely.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dataEntityDynamicObject = dataEntity.getDataEntity();
                Long periodPrgId = dataEntityDynamicObject.getLong("id");
                Long countryId = dataEntityDynamicObject.getLong("country.id");

                String frequency = dataEntityDynamicObject.getString("calfrequency.name");
                HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxperiodprg");
                QFilter filter = new QFilter("country.id", "=", countryId);
                filter.and("calfrequency.name", "=", frequency);
                // Excluding the record's own id lets an existing program be saved again without
                // matching itself.
                filter.and("id", "!=", periodPrgId);
                filter.and("enable", "=", YesOrNoEnum.YES.getCode());
                DynamicObject dynamicObject = helper.queryOne("id,country.id,calfrequency.name",filter);
                if(dynamicObject != null) {
                    // The frequency name fills the {0} placeholder of the message.
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该国家/地区下已存在频度为“{0}”的期间类型，不允许重复创建。", "TaxPeriodTreeListPlugin_20", "sit-sitbs-formplugin", frequency));
                }
            }
        }
    }
}
