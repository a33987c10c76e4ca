/*
 * Validates insurance items on save or submit. Each row first goes through the app-country check
 * and a mandatory-field check. When no mandatory field is missing, the row also goes through
 * baseCheck, which compares its country and data type with its insurance type and type attribute,
 * checks enabled flags and adjusts precision. Rows are keyed by insurance type id and type
 * attribute id to reject a pair repeated in the batch or already stored on another item. Rows left
 * in normalExtendedDataEntitySet then go to checkImportData, which on import copies stored values
 * over the required fields.
 */
package kd.sit.sitbs.opplugin.web.sinsuritem;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * 功能描述：保存时数据校验
 *
 */
public class InsuranceItemSaveValidator extends AbstractValidator {
    /**
     * Property keys of the insurance item; DATA_TYPE_ID and DATA_PRECISION_ID read the id of the
     * referenced record.
     */
    private static final String INSURANCE_TYPE = "group";
    private static final String COUNTRY = "country";
    private static final String INSURANCE_TYPE_ATTR = "insurancetypeattr";
    private static final String DATA_TYPE = "datatype";
    private static final String DATA_TYPE_ID = "datatype.id";
    private static final String DATA_PRECISION = "dataprecision";
    private static final String DATA_PRECISION_ID = "dataprecision.id";


    /**
     * 导入必填字段
     */
    private static final String[] MUST_INPUT_FIELDS = {"number", "group", "country", "insurancetypeattr", "datatype"};
    /**
     * Includes group and insurancetypeattr, so their references are read below only after the
     * helper reports none of these fields missing.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList(INSURANCE_TYPE, COUNTRY, INSURANCE_TYPE_ATTR, DATA_TYPE, "dataround");

    @Override
    public void validate() {
        // Any other operation key skips every check, including the precision adjustment in
        // baseCheck.
        if (!"save".equals(getOperateKey()) && !"submit".equals(getOperateKey())) {
            return;
        }
        // 导入国家关联校验：当前应用有关联国家地区，才支持导入
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(this.getOption());
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Starts with every row in input order. Rows are removed only when baseCheck fails, when
        // their pair repeats an earlier one in the batch, or when the pair is already stored. A
        // country or mandatory-field error alone does not remove a row.
        Set<ExtendedDataEntity> normalExtendedDataEntitySet = new LinkedHashSet<>(Arrays.asList(dataEntities));
        // Filled only from first-occurrence rows and used to build the stored-record query.
        Set<Long> groupIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> insuranceTypeAttrIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> currentIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // Maps each "groupId-attrId" key to the first row that used it.
        Map<String, ExtendedDataEntity> groupMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        // Reused for every key and cleared with setLength(0) after each use.
        StringBuilder sbd = new StringBuilder();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 导入国家关联校验：当前应用有关联国家地区，才支持导入
            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo, dataEntity.getDataEntity().getString("country.id"), SocInsuranceErrInfoEnum.INSURANCE_ITEM_APP_COUNTRY_FAILED.getErrInfo());
            if (HRStringUtils.isNotEmpty(errMsg)) {
                addErrorMessage(dataEntity, errMsg);
            }
            StringJoiner errMandatoryFields = MandatoryHelper.checkMandatoryField(dataEntity.getDataEntity(), MANDATORY_FIELDS);
            // A non-empty joiner lists the missing fields; such rows skip baseCheck and duplicate
            // detection.
            if (errMandatoryFields.length() != 0) {
                this.addErrorMessage(dataEntity, SocInsuranceErrInfoEnum.INSURANCE_ATTR_IS_NULL.getErrInfo(errMandatoryFields.toString()));
            } else {
                // baseCheck adds its own messages; true means at least one was added.
                if (this.baseCheck(dataEntity)) {
                    normalExtendedDataEntitySet.remove(dataEntity);
                }
                // Runs even when baseCheck failed, so an invalid row still claims its pair and a
                // later row with the same pair is reported as a duplicate.
                Long insuranceId = dataEntity.getDataEntity().getDynamicObject(INSURANCE_TYPE).getLong("id");
                Long insuranceTypeAttrId = dataEntity.getDataEntity().getDynamicObject(INSURANCE_TYPE_ATTR).getLong("id");
                // 险种id-险种属性id 作为组合键，首次出现的保留，后续重复的报错
                sbd.append(insuranceId).append('-').append(insuranceTypeAttrId);
                // For group id 100 and attribute id 7 the key is "100-7".
                String key = sbd.toString();
                sbd.setLength(0);
                // A second row with "100-7" gets the batch-duplicate error, and groupMap keeps the
                // first row.
                if (groupMap.containsKey(key)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("本次操作存在数据的险种和险种属性相同，请修改数据。", "InsuranceTypeProSaveValidator_0", "sit-sitbs-opplugin"));
                    normalExtendedDataEntitySet.remove(dataEntity);
                } else {
                    groupIdSet.add(insuranceId);
                    insuranceTypeAttrIdSet.add(insuranceTypeAttrId);
                    // First-occurrence ids exclude the batch's own rows from the database
                    // query below.
                    currentIdSet.add(dataEntity.getDataEntity().getLong("id"));
                    groupMap.put(key, dataEntity);
                }
            }
        }
        // Skipped when every row failed the mandatory check or was a duplicate, so no query runs.
        if (!CollectionUtils.isEmpty(groupIdSet)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_insuranceitem");
            // 除了当前保存数据之外，库里是否存在相同的险种+险种属性
            QFilter itemFilter = new QFilter("group", "in", groupIdSet);
            // The two in-filters are independent, so cross pairs can match. With batch pairs
            // (100,7) and (101,8), a stored (100,8) also matches. The groupMap lookup below
            // ignores it because key "100-8" is absent.
            itemFilter.and(new QFilter("insurancetypeattr.id", "in", insuranceTypeAttrIdSet));
            // Rows are excluded by id, so a stored record saved again, even under a new number, is
            // not matched against itself.
            itemFilter.and("id", "not in", currentIdSet);
            // Only the two ids are fetched; the names in the error come from the row being saved.
            DynamicObject[] storedItems = serviceHelper.query("group.id,insurancetypeattr.id",
                    new QFilter[]{itemFilter});
            for (DynamicObject dynamicObject : storedItems) {
                Long insuranceId = dynamicObject.getLong("group.id");
                Long insuranceTypeAttrId = dynamicObject.getLong("insurancetypeattr.id");
                sbd.append(insuranceId).append('-').append(insuranceTypeAttrId);
                String key = sbd.toString();
                sbd.setLength(0);
                ExtendedDataEntity dataEntity = groupMap.get(key);
                // Several stored records with the same pair add this message to the same row more
                // than once.
                if (dataEntity != null) {
                    normalExtendedDataEntitySet.remove(dataEntity);
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("{0} 已存在带有 {1} 的险种项目。", "InsuranceTypeProSaveValidator_1", "sit-sitbs-opplugin",
                                    dataEntity.getDataEntity().getString("group.name"), dataEntity.getDataEntity().getString("insurancetypeattr.name")));
                }
            }
        }
        this.checkImportData(normalExtendedDataEntitySet);
    }

    /**
     * Runs every consistency check without stopping at the first failure, so one row can collect
     * several messages, and returns true if any was added. Its precision adjustment happens
     * whatever the outcome.
     */
    private boolean baseCheck(ExtendedDataEntity dataEntity) {
        boolean isInvalid = false;
        DynamicObject insuranceItemDy = dataEntity.getDataEntity();
        DynamicObject insuranceDynamicObject = insuranceItemDy.getDynamicObject(INSURANCE_TYPE);
        DynamicObject insuranceCountry = insuranceDynamicObject.getDynamicObject("country");
        DynamicObject insuranceTypeDy = insuranceItemDy.getDynamicObject(INSURANCE_TYPE_ATTR);
        DynamicObject insuranceTypeCountry = insuranceTypeDy.getDynamicObject("country");
        DynamicObject currentCountry = insuranceItemDy.getDynamicObject(COUNTRY);
        String insuranceName = insuranceItemDy.getString("name");
        // Countries are compared by number with StringUtils.equals, which treats two nulls as
        // equal and a single null as different.
        if (!StringUtils.equals(currentCountry.getString("number"), insuranceCountry.getString("number"))) {
            this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("险种项目 {0} 的国家地区与险种的国家地区不匹配。", "InsuranceTypeProSaveValidator_3", "sit-sitbs-opplugin",
                            insuranceName));
            isInvalid = true;
        }
        if (!StringUtils.equals(currentCountry.getString("number"), insuranceTypeCountry.getString("number"))) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("险种项目 {0} 的国家地区与险种属性 {1} 的国家地区不匹配。", "InsuranceTypeProSaveValidator_4", "sit-sitbs-opplugin",
                            insuranceName, insuranceTypeName));
            isInvalid = true;
        }
        // Data types are also compared by number, not by id.
        if (!StringUtils.equals(insuranceItemDy.getString("datatype.number"), insuranceTypeDy.getString("datatype.number"))) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(dataEntity, ResManager
                    .loadKDString("险种项目 {0} 的数据类型与险种属性 {1} 的数据类型不匹配。", "InsuranceTypeProSaveValidator_7", "sit-sitbs-opplugin",
                            insuranceName, insuranceTypeName));
            isInvalid = true;
        }
        // Precision handling never sets isInvalid. Data types other than number and amount leave
        // precision as entered.
        if (insuranceItemDy.getLong(DATA_TYPE_ID) == SitDataTypeEnum.NUMBER.getId()) {
            DynamicObject dataPrecision = insuranceItemDy.getDynamicObject(DATA_PRECISION);
            if (HRObjectUtils.isEmpty(dataPrecision)) {
                // 类型为数值时，数值精度若为空，则按险种属性数值精度回写险种项目
                insuranceItemDy.set(DATA_PRECISION, insuranceTypeDy.getLong(DATA_PRECISION_ID));
            }
        } else if (insuranceItemDy.getLong(DATA_TYPE_ID) == SitDataTypeEnum.AMOUNT.getId()) {
            // 类型为金额时，险种数值精度不存在，回写为空
            insuranceItemDy.set(DATA_PRECISION, null);
        }
        // The enabled checks run after precision has already been adjusted.
        if (!currentCountry.getBoolean("enable")) {
            String name = currentCountry.getString("name");
            this.addErrorMessage(dataEntity, ResManager.loadKDString("国家地区 {0} 为禁用状态。", "InsuranceTypeProSaveValidator_5", "sit-sitbs-opplugin", name));
            isInvalid = true;
        }
        if (!insuranceTypeDy.getBoolean("enable")) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(dataEntity, ResManager.loadKDString("险种属性 {0} 为禁用状态。", "InsuranceTypeProSaveValidator_6", "sit-sitbs-opplugin", insuranceTypeName));
            isInvalid = true;
        }

        return isInvalid;
    }

    /**
     * 导入时，对库中已存在的数据，用库中的值回写导入必填字段
     */
    private void checkImportData(Set<ExtendedDataEntity> normalExtendedDataEntitySet) {
        // tryGetVariableValue reports whether the option holds importtag_of_datasource; the value
        // put into the RefObject is never read. Without that variable the method returns here.
        if (normalExtendedDataEntitySet.isEmpty() ||
                !getOption().tryGetVariableValue("importtag_of_datasource", new RefObject(Boolean.TRUE.toString()))) {
            return;
        }

        Set<Long> insuranceItemIds = Sets.newHashSetWithExpectedSize(normalExtendedDataEntitySet.size());
        for (ExtendedDataEntity extendedDataEntity : normalExtendedDataEntitySet) {
            long insuranceItemId = extendedDataEntity.getDataEntity().getLong("id");
            // Id 0 is skipped; only rows with a non-zero id can have a stored record to copy from.
            if (insuranceItemId != 0) {
                insuranceItemIds.add(insuranceItemId);
            }
        }
        if (!insuranceItemIds.isEmpty()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
            QFilter filter = new QFilter("id", "in", insuranceItemIds);
            // name is queried, but MUST_INPUT_FIELDS does not include it, so it is never copied.
            DynamicObject[] dataStorageColl = helper.query("number,name,group,country,insurancetypeattr,datatype", new QFilter[]{filter});
            Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
            for (DynamicObject dataStorage : dataStorageColl) {
                long id = dataStorage.getLong("id");
                dataStorageMap.put(id, dataStorage);
            }
            for (ExtendedDataEntity extendedDataEntity : normalExtendedDataEntitySet) {
                long id = extendedDataEntity.getDataEntity().getLong("id");
                // Rows with no stored record keep their imported values.
                if (id != 0 && dataStorageMap.get(id) != null) {
                    DynamicObject dataStorage = dataStorageMap.get(id);
                    // Overwrites number, group, country, insurancetypeattr and datatype with
                    // stored values after all earlier checks ran on the imported values. What is
                    // saved can therefore differ from what was checked.
                    for (String field : MUST_INPUT_FIELDS) {
                        extendedDataEntity.getDataEntity().set(field, dataStorage.get(field));
                    }
                }
            }
        }

    }
}
