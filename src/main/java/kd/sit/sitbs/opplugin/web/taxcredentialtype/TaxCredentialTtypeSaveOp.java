/*
 * Hooks the save of personal-tax credential types: it asks the framework to load the number, name,
 * credential, nationality and related-country fields, then registers
 * TaxCredentialTtypeSaveValidator, which reads and writes those fields.
 */
package kd.sit.sitbs.opplugin.web.taxcredentialtype;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 基础数据-个税证件类型保存操作
 */
public class TaxCredentialTtypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs ex) {
        // 添加校验的字段
        List<String> fieldKeys = ex.getFieldKeys();
        // The validator reads credentialstype, nationalitytype and nationality, and overwrites
        // apprelatecountry, so these keys must be loaded.
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("credentialstype");
        fieldKeys.add("nationalitytype");
        fieldKeys.add("nationality");
        fieldKeys.add("apprelatecountry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs ex) {
        ex.addValidator(new TaxCredentialTtypeSaveValidator());
    }
}
