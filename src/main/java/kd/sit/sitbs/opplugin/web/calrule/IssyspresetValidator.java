package kd.sit.sitbs.opplugin.web.calrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计算规则，保存的后台校验,预置数据不允许修改
 */
public class IssyspresetValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only save and confirmchange are checked. Other operations on preset rules pass this
        // validator.
        if ("save".equals(operateKey) || "confirmchange".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                validateIssyspreset(dataEntity);
            }
        }
    }

    private void validateIssyspreset(ExtendedDataEntity dataEntity) {
        DynamicObject calRuleDy = dataEntity.getDataEntity();
        boolean isSysPreSet = calRuleDy.getBoolean("issyspreset");
        // Any record flagged as preset fails, whatever was changed.
        if (isSysPreSet) {
            String msg = ResManager.loadKDString("预置数据不允许修改。",
                    "IssyspresetValidator_0", "sit-sitbs-opplugin");
            this.addFatalErrorMessage(dataEntity, msg);
        }
    }
}
