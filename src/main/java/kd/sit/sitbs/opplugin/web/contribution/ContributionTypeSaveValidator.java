/*
 * Rejects contribution type records on save unless their country reference has the number "001". A
 * record with no country reference also fails, and each failing record gets the error.
 */
package kd.sit.sitbs.opplugin.web.contribution;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang.StringUtils;

/**
 * <p>保存前校验数据</p>
 */
public class ContributionTypeSaveValidator extends AbstractValidator{

    @Override
    public void validate() {
        // Only the save key is checked here; submit and other operations return without any
        // checks.
        if(!"save".equals(this.getOperateKey())){
            return;
        }

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验国家或地区是否中国
            DynamicObject dynamicObject = dataEntity.getDataEntity().getDynamicObject("country");
            // A missing country gives a null number, and the equality test below treats that as a
            // mismatch, so the record is rejected.
            String number = dynamicObject == null ? null : dynamicObject.getString("number");
            if(!StringUtils.equals(number, "001")){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("中国社保国家或地区必须填写中国",
                    "ContributionTypeSaveValidator_0", "sit-sitbs-opplugin"));
            }
        }
    }
}
