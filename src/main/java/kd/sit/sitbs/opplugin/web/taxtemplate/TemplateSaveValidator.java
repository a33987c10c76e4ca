/*
 * Checks a template's field mappings on save. Each entity must have at least one entry row. Each
 * row is checked by template type: type "2" uses the export rules and any other type uses the
 * import rules. A row gives at most one error, named by its row number counted from 1, and
 * checking goes on through all rows and entities.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

/**
 * @description 导入导出模板的单据保存校验
 */
public class TemplateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Other operation keys pass without checks.
        if (!"save".equals(this.getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        validateSave(dataEntities);
    }

    private void validateSave(ExtendedDataEntity[] dataEntities) {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryentityColl = (DynamicObjectCollection)dyObj.get("entryentity");
            // An entity with no entries gets this error and validation goes on with the next one.
            if (entryentityColl == null || entryentityColl.size() == 0) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("请配置导入导出方案字段关系。",
                        "TemplateSaveValidator_0", "sit-sitbs-opplugin"));
                continue;
            }
            checkEntryData(dataEntity, entryentityColl, dyObj);
        }

    }

    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl,
        DynamicObject dyObj) {
        // The index is raised before each check, so the first row is reported as row 1.
        int index = 0;
        String templateType = dyObj.getString("templatetype");
        for (DynamicObject entry : entryentityColl) {
            index++;
            // The template type is read once per entity, and any value other than "2" takes the
            // import path.
            if ("2".equals(templateType)) {
                checkExportEntryData(dataEntity, entry, index);
                continue;
            }
            checkImportEntryData(dataEntity, entry, index);
        }
    }

    // 导出方案的校验
    private void checkExportEntryData(ExtendedDataEntity dataEntity, DynamicObject dyObj, int index) {

        Object taxitem = dyObj.get("taxitem");
        String fieldkey = dyObj.getString("fieldkey");
        String exportfield = dyObj.getString("exportfield");
        boolean isexport = dyObj.getBoolean("isexport");
        // The local export field is required only when isexport is true, so a row that is not
        // exported may leave it empty.
        if (StringUtils.isEmpty(exportfield) && isexport) {
            this.addErrorMessage(dataEntity,
                MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，导出到本地的字段不能为空。",
                        "TemplateSaveValidator_1", "sit-sitbs-opplugin"),
                    index));
            // Returning here keeps one message per row. A row missing both the export field and
            // the system field reports only this first error.
            return;
        }
        // The system field counts as filled when either taxitem is set or fieldkey is non-empty.
        if (null == taxitem && StringUtils.isEmpty(fieldkey)) {
            this.addErrorMessage(dataEntity,
                MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，对应的系统字段不能为空。",
                        "TemplateSaveValidator_2", "sit-sitbs-opplugin"),
                    index));
            return;
        }

    }

    // 导入方案的校验
    private void checkImportEntryData(ExtendedDataEntity dataEntity, DynamicObject dyObj, int index) {

        Object taxitem = dyObj.get("taxitem");
        String fieldkey = dyObj.getString("fieldkey");
        String importfield = dyObj.getString("importfield");
        // Unlike the export rule, the local import field is always required.
        if (StringUtils.isEmpty(importfield)) {
            this.addErrorMessage(dataEntity,
                MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，从本地导入的字段不能为空。",
                        "TemplateSaveValidator_3", "sit-sitbs-opplugin"),
                    index));
            return;
        }
        if (null == taxitem && StringUtils.isEmpty(fieldkey)) {
            this.addErrorMessage(dataEntity,
                MessageFormat.format(
                    ResManager.loadKDString("第{0}行分录，对应的系统字段不能为空。",
                        "TemplateSaveValidator_2", "sit-sitbs-opplugin"),
                    index));
            return;
        }
    }
}
