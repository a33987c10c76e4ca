/*
 * Validates a save of personal-tax credential types in two passes. First it forces each entity's
 * related country to China and checks its nationality against its nationality type. Then it groups
 * the batch by credential type, queries the stored China rows for those types once, and has
 * validateCountry compare each group with its stored rows. Errors from the first pass do not stop
 * the second, so one entity can get both kinds of message.
 */
package kd.sit.sitbs.opplugin.web.taxcredentialtype;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;

/**
 * 基础数据-个税证件类型保存校验
 */
public class TaxCredentialTtypeSaveValidator extends AbstractValidator {

    /**
     * Checks each entity's nationality against its nationality type. It then rejects entities
     * whose credential type, nationality and nationality type all match another stored row.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch has nothing to check, and returning here also keeps the stored-row query
        // from running with an empty key set.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // This is written on every entity before any check, so the saved row carries China and
            // matches the apprelatecountry filter of the stored-row query below.
            dynamicObject.set("apprelatecountry", SInsuranceConstants.COUNTRY_ID_CHINA);
            // Going by the messages, type "0" is general and must have no nationality (id 0),
            // while type "1" is specific and must have one.
            if (dynamicObject.getLong("nationality.id") != 0L
                    && "0".equals(dynamicObject.getString("nationalitytype"))) {
                String message =
                        ResManager.loadKDString("国籍类型为通用时，不需要选择国籍。", "TaxCredentialTtypeSaveValidator_2", "sit-sitbs-opplugin");
                this.addErrorMessage(dataEntity, message);
            }
            if (dynamicObject.getLong("nationality.id") == 0L && "1".equals(dynamicObject.getString("nationalitytype"))) {
                String message =
                        ResManager.loadKDString("国籍类型为指定时，请选择对应国籍。", "TaxCredentialTtypeSaveValidator_3", "sit-sitbs-opplugin");
                this.addErrorMessage(dataEntity, message);
            }
        }

        // 根据证件类型分组
        Map<Long, List<ExtendedDataEntity>> batchByCredentialsType = Arrays.stream(dataEntities).collect(Collectors.groupingBy(ex ->
                ex.getDataEntity().getLong("credentialstype.id")));
        // 获取证件类型对应的库里的数据
        QFilter filter = new QFilter("credentialstype.id", "in", batchByCredentialsType.keySet());
        // This is the same value forced onto each entity above, so only rows with the same related
        // country are compared.
        filter.and("apprelatecountry", "=", SInsuranceConstants.COUNTRY_ID_CHINA);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcrdltype");
        DynamicObject[] dys = helper.query("id,nationality.id,nationality.name,credentialstype.id,credentialstype.name,nationalitytype", new QFilter[]{filter});
        // With no stored rows for these credential types, no database duplicate is possible; rows
        // within the same batch are not compared with each other.
        if (ArrayUtils.isEmpty(dys)) {
            return;
        }

        Map<Long, List<DynamicObject>> storedByCredentialsType = Arrays.stream(dys).collect(Collectors.groupingBy(ex ->
                ex.getLong("credentialstype.id")));

        // 相同证件类型数据国籍不能重复
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : batchByCredentialsType.entrySet()) {
            Long credentialsTypeId = entry.getKey();
            List<ExtendedDataEntity> batchRows = entry.getValue();
            // A credential type that appears only in this batch has no stored rows and is skipped.
            List<DynamicObject> storedRows = storedByCredentialsType.get(credentialsTypeId);
            if (CollectionUtils.isEmpty(storedRows)) {
                continue;
            }
            validateCountry(batchRows, storedRows);
        }
    }


    /**
     * Every entity in a credential-type group is compared with every other stored row of that group.
     * Each match adds its own error, so one entity can collect several messages.
     */
    private void validateCountry(List<ExtendedDataEntity> batchRows, List<DynamicObject> storedRows) {
        for (ExtendedDataEntity dataEntity : batchRows) {
            DynamicObject newDy = dataEntity.getDataEntity();
            // The id check skips the stored copy of an entity being re-saved, so editing a row
            // does not clash with itself. A general row has nationality id 0, so two general rows
            // of one credential type match, which allows only one general row per type; specific
            // rows clash only on the same nationality.
            for (DynamicObject dynamicObject : storedRows) {
                // 数据库存在同类型、同国籍、同国籍类型
                // 指定 一个国籍对应一个证件类型 通用 只能存在一个
                if (dynamicObject.getLong("id") != newDy.getLong("id")
                        && dynamicObject.getLong("credentialstype.id") == newDy.getLong("credentialstype.id")
                        && (dynamicObject.getLong("nationality.id") == newDy.getLong("nationality.id"))
                        && dynamicObject.getString("nationalitytype").equals(newDy.getString("nationalitytype"))) {
                    String message;
                    // The message is chosen by the stored row's type, and both messages fill {0}
                    // and {1} with the stored credential type name and nationality name.
                    if (dynamicObject.getString("nationalitytype").equals("1")) {
                        // 国籍类型为指定
                        message = ResManager.loadKDString("证件类型：{0}，国籍类型：指定，国籍：{1}在个税证件类型中已存在不能重复添加。", "TaxCredentialTtypeSaveValidator_1",
                                "sit-sitbs-opplugin", dynamicObject.getString("credentialstype.name"), dynamicObject.getString("nationality.name"));
                    } else {
                        // 国籍类型为通用
                        message = ResManager.loadKDString("证件类型：{0}，国籍类型：通用，国籍：{1}在个税证件类型中已存在不能重复添加。", "TaxCredentialTtypeSaveValidator_0",
                                "sit-sitbs-opplugin", dynamicObject.getString("credentialstype.name"), dynamicObject.getString("nationality.name"));
                    }
                    this.addErrorMessage(dataEntity, message);
                }
            }

        }

    }
}
