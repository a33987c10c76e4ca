/*
 * Refuses batch enabling of import templates on the enable operation. When two or more selected
 * templates have templatetype "1", every one of them gets an error. Export templates and a lone
 * import template pass.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 导入方案的启用校验
 */
public class TemplateEnableValidator extends AbstractValidator {
    @Override
    public void validate() {

        if (!"enable".equals(this.getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<ExtendedDataEntity> importList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            if (dy.getString("templatetype").equals("1")) {
                // 根据导入导出方案的目的 1:导入 2:导出 ,收集导入
                importList.add(dataEntity);
            }
        }
        // Example: selecting two import templates and one export template flags both imports, and
        // the export still passes.
        if (importList.size() < 2) {
            // 不足2个导入方案则不用校验
            return;
        }
        validateImport(importList);
    }

    private void validateImport(List<ExtendedDataEntity> importList) {

        // The error goes on every import entity in the batch, not just the extra ones.
        for (ExtendedDataEntity entity : importList) {
            String msg = ResManager.loadKDString("导入方案不支持批量启用操作。", "TemplateEnableValidator_1",
                "sit-sitbs-opplugin");
            addErrorMessage(entity, msg);
        }
    }
}
