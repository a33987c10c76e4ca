/*
 * Configures the template enable operation. It loads the template type, scene type, scene, tax
 * group and tax category fields and registers both template validators. Inside the transaction it
 * hands the entities to TaxImportExportTmpDBHelper.syncDisable.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;

/**
 * @description 导入导出方案启用
 */
public class TemplateEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // TemplateEnableValidator reads templatetype. The other fields are loaded for code that is
        // called later in this operation.
        fieldKeys.add("templatetype");
        fieldKeys.add("scenetype");
        fieldKeys.add("scene");
        fieldKeys.add("taxgroup.id");
        fieldKeys.add("taxcategory.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TemplateDisableValidator());
        // TemplateDisableValidator returns at once for the enable key, so only this second
        // validator acts when enabling.
        e.addValidator(new TemplateEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        TaxImportExportTmpDBHelper.syncDisable(e.getDataEntities());
    }
}
