/*
 * Checks on save that each tax data grade record has a value for six required fields. The list of
 * fields is kept in one array, and every null field adds an error to the record.
 */
package kd.sit.sitbs.opplugin.web.datagrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 税务等级保存校验
 */
public class TaxDataGradeOpSaveValidator extends AbstractValidator {

    /**
     * 必填字段
     */
    private static final String[] MUST_INPUT_FIELDS= {"createorg", "number", "name", "countrytype",
        "taxcategories", "bsed"};


    /**
     * @Description 校验
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // Every record is checked, with no operation-key filter, so any operation that registers
        // this validator runs the check.
        for(ExtendedDataEntity dataEntity : dataEntities) {
            // 校验必填项是否填写
            validateMustInput(dataEntity);
        }
    }

    /**
     * @Description 校验必填项是否填写
     */
    private void validateMustInput(ExtendedDataEntity dataEntity){
        DynamicObject dynamicObject = dataEntity.getDataEntity();

        // The message is loaded once per record and reused for each missing field.
        String msg = ResManager.loadKDString("请按要求填写必填项。", "TaxDataGradeOpSaveValidator_0",
            "sit-sitbs-opplugin");

        for(String field : MUST_INPUT_FIELDS){
            // A null value adds the same generic message, so a record missing three fields
            // receives it three times.
            if(null == dynamicObject.get(field)){
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
