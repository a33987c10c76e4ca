/*
 * Checks welfare payer records before they are saved, reporting at most one error per record. For
 * each record it checks, in order: required fields; that an import does not change fixed fields;
 * that the declaration rule, base calculation rule and place of welfare match the payer's country;
 * base calculation rule permission; and that the place is enabled. It then checks the law entity's
 * type and property, and whether another payer already uses it. The law entity map is shared
 * across the loop, so the first record in a batch to claim a law entity number blocks every later
 * record with the same number.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.importutil.ImportFieldChangedService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.WelfarePayerHelper;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

/**
 * 参保单位保存校验器
 */
public class WelfarePayerSaveValidator extends AbstractValidator {

    public static final String IMPORT_TYPE_OVERRIDE = "override";
    public static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    private static final String SIT_SITBS_OPPLUG = "sit-sitbs-opplugin";

    /**
     * Field paths passed to the import change check; an imported row that alters any of them is
     * rejected before the country checks run.
     */
    private static final Set<String> MUST_FIXED_FIELD_SET = new LinkedHashSet<>(
            Arrays.asList("org.id", "number", "country.id", "placeofwelfare.id"));

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.dataEntities;
        // A null or empty batch returns without adding any message.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //记录导入前后字段发生变更的业务单据
        final ImportFieldChangedService instanceForImport = ImportFieldChangedService.createInstanceForImport(this.getOption(), dataEntities);
        final Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(this.getOption());
        //所有导入类型数据，对于法律实体的相同值，都为驳回
        final Map<String, DynamicObject> lawEntityNumber = new HashMap<>(16);

        final List<DynamicObject> entities = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Computed once for the whole batch rather than per row; a referenced base calculation
        // rule whose id is missing from this set fails the creation-org check below.
        final Set<Long> validBaseCalRuleIds = SITPermissionServiceHelper.getValidBaseDataEntityIds(entities, "org", "basecalrule", null);
        // Every failing check adds one message and moves to the next row, so the order of checks
        // decides which single error a row reports.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //必填校验
            final boolean mustInput = mustInput(dataEntity);
            if (!mustInput) {
                continue;
            }
            final DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Runs after mustInput, so this check only sees rows that have all required fields.
            if (instanceForImport != null && instanceForImport.checkFixedFieldChangedWhenImport(dataEntity, MUST_FIXED_FIELD_SET)) {
                final String tips = ResManager.loadKDString("导入时不允许修改社保公积金管理组织、编码、国家/地区、参保地。",
                        "WelfarePayerSaveValidator_4", SIT_SITBS_OPPLUG);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            //申报名单规则国家/地区校验
            DynamicObject sinSurDclRule = dynamicObject.getDynamicObject("sinsurdclrule");
            // A missing declaration rule skips the check; otherwise the two primitive country ids
            // must be equal, for example 1001 against 1002 is rejected.
            if (sinSurDclRule != null && dynamicObject.getLong("country.id") != sinSurDclRule.getLong("country.id")) {
                final String tips = ResManager.loadKDString("申报名单规则国家/地区与参保单位国家/地区不匹配。",
                        "WelfarePayerSaveValidator_11", SIT_SITBS_OPPLUG);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            //基数计算规则国家/地区校验
            DynamicObject baseCalRule = dynamicObject.getDynamicObject("basecalrule");
            if (baseCalRule != null && dynamicObject.getLong("country.id") != baseCalRule.getLong("country.id")) {
                final String tips = ResManager.loadKDString("基数计算规则国家/地区与参保单位国家/地区不匹配。",
                        "WelfarePayerSaveValidator_12", SIT_SITBS_OPPLUG);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            //基数计算规则创建组织校验
            if (baseCalRule != null && baseCalRule.getLong("id") != 0 && !validBaseCalRuleIds.contains(baseCalRule.getLong("id"))) {
                final String tips = ResManager.loadKDString("基数计算规则的创建组织不在参保单位创建组织范围内。",
                        "WelfarePayerSaveValidator_13", SIT_SITBS_OPPLUG);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }

            final String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo, dynamicObject.getString("country.id"),
                    SocInsuranceErrInfoEnum.WELFARE_PAYER_APP_COUNTRY_FAILED.getErrInfo());
            // An empty message means the country passed the app country check.
            if (HRStringUtils.isNotEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, errMsg);
                continue;
            }
            // 校验参保地是否禁用
            DynamicObject placeDynamicObject = dynamicObject.getDynamicObject("placeofwelfare");
            // placeofwelfare is non-null here because mustInput already rejected rows without it.
            boolean placeEnable = placeDynamicObject.getBoolean("enable");
            if (!placeEnable) {
                String placeName = placeDynamicObject.getString("name");
                String tips = ResManager.loadKDString("参保地{0} 为禁用状态。",
                        "WelfarePayerSaveValidator_0", SIT_SITBS_OPPLUG, placeName);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            //校验参保单位的国家地区与参保地国家地区是否匹配
            String countryNum = dynamicObject.getString("country.number");
            String placeCountryNum = placeDynamicObject.getString("country.number");
            // The comparison is null-safe, so two null country numbers count as a match.
            if (!StringUtils.equals(countryNum, placeCountryNum)) {
                String welfarePayerName = dynamicObject.getString("name");
                String placeName = placeDynamicObject.getString("name");
                String tips = ResManager.loadKDString("参保单位 {0} 与填写的参保地 {1} 国家/地区不匹配。",
                        "WelfarePayerSaveValidator_1", SIT_SITBS_OPPLUG, welfarePayerName, placeName);
                this.addErrorMessage(dataEntity, tips);
                continue;
            }
            //校验法律实体（未填写则不校验）
            DynamicObject lawEntity = dynamicObject.getDynamicObject("lawentity");
            // The law entity is optional unless mustInput required it, and a row without one
            // passes once the earlier checks succeed.
            if (lawEntity == null) {
                continue;
            }

            //校验法人实体属性
            String propctl = lawEntity.getString("propctl");
            String entityType = lawEntity.getString("entitytype");
            // 法人实体属性为 4 : 社保公积金参保单位
            // 法人实体类型为 1：独立法定机构；2：非独立法定机构
            if (!(HRStringUtils.equals(entityType, "1")
                    || HRStringUtils.equals(entityType, "2"))
                    || (propctl.contains("4"))) {
                validateLawEntity(dataEntity, lawEntityNumber);
            } else {
                // Added as a FatalError under the current operation name rather than through
                // addErrorMessage.
                this.addMessage(dataEntity, this.getOperationName(),
                        ResManager.loadKDString("填写的法律实体不具备参保单位属性", "WelfarePayerSaveValidator_3", SIT_SITBS_OPPLUG),
                        ErrorLevel.FatalError);
            }
        }
    }

    /**
     * 必录项校验
     */
    private boolean mustInput(ExtendedDataEntity extendedDataEntity) {
        // Checks fields in a fixed order and stops at the first missing one, so a row missing both
        // number and name reports only the number. The law entity is required only when
        // getIsRelLawentity returns true.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 法人实体
        if (WelfarePayerHelper.getIsRelLawentity() && dataEntity.get("lawentity") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“法律实体”。", "WelfarePayerSaveValidator_5", SIT_SITBS_OPPLUG));
            return false;
        }
        // 编码
        if (dataEntity.get("number") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“编码”。", "WelfarePayerSaveValidator_6", SIT_SITBS_OPPLUG));
            return false;
        }
        // 名称
        if (dataEntity.get("name") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“名称”。", "WelfarePayerSaveValidator_7", SIT_SITBS_OPPLUG));
            return false;
        }
        // 国家/地区
        if (dataEntity.get("country") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“国家/地区”。", "WelfarePayerSaveValidator_8", SIT_SITBS_OPPLUG));
            return false;
        }
        // 参保地
        if (dataEntity.get("placeofwelfare") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“参保地”。", "WelfarePayerSaveValidator_9", SIT_SITBS_OPPLUG));
            return false;
        }
        // 业务开始日期
        if (dataEntity.get("bred") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“业务开始日期”。", "WelfarePayerSaveValidator_10", SIT_SITBS_OPPLUG));
            return false;
        }
        // Reached only when every required field is present, letting validate run the remaining
        // checks.
        return true;
    }

    /**
     * 检查法律实体是否重复
     */
    private void validateLawEntity(ExtendedDataEntity dataEntity, Map<String, DynamicObject> lawEntityNumber) {
        // Reports a law entity already held by another payer, checking the in-batch map before
        // querying stored payers, and records the holder in the map for later rows.
        final DynamicObject welfarePayer = dataEntity.getDataEntity();
        final DynamicObject lawEntity = welfarePayer.getDynamicObject("lawentity");
        if (lawEntity == null) {
            return;
        }
        // 同批数据中相同法律实体，都是驳回
        if (lawEntityNumber.containsKey(lawEntity.getString("number"))) {
            this.addMessage(dataEntity, this.getOperationName(),
                    MessageFormat.format(ResManager.loadKDString(
                            "该法律实体已被参保单位【{0}】引用，请重新选择法律实体。", "WelfarePayerSaveValidator_2",
                            SIT_SITBS_OPPLUG),
                            lawEntityNumber.get(lawEntity.getString("number")).getString("name")),
                    ErrorLevel.FatalError);
            return;
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        // 新增的时候校验当前法律实体是否已经被其它参保单位所使用
        if (welfarePayer.getLong("id") == 0) {
            DynamicObject[] query = hrBaseServiceHelper.query("id,name", new QFilter[]{
                    new QFilter("lawentity.id", "=", lawEntity.getPkValue())});
            if (query != null && query.length > 0) {
                this.addMessage(dataEntity, this.getOperationName(),
                        MessageFormat.format(ResManager.loadKDString(
                                "该法律实体已被参保单位【{0}】引用，请重新选择法律实体。", "WelfarePayerSaveValidator_2",
                                SIT_SITBS_OPPLUG),
                                query[0].getString("name")),
                        ErrorLevel.FatalError);
                // Stores the conflicting stored payer, so later rows with the same number report
                // its name without another query.
                lawEntityNumber.put(lawEntity.getString("number"), query[0]);
            } else {
                // No stored conflict, so this new payer becomes the holder that later rows in the
                // batch collide with.
                lawEntityNumber.put(lawEntity.getString("number"), welfarePayer);
            }
        } else {
            // 更新的时候判断该法律实体是否已经被其它参保单位所引用
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("id,name",
                    new QFilter[]{new QFilter("lawentity.id", "=", lawEntity.getPkValue()),
                            new QFilter("id", "!=", welfarePayer.getLong("id"))});
            if (dynamicObject != null) {
                this.addMessage(dataEntity, this.getOperationName(),
                        MessageFormat.format(ResManager.loadKDString(
                                "该法律实体已被参保单位【{0}】引用，请重新选择法律实体。", "WelfarePayerSaveValidator_2",
                                SIT_SITBS_OPPLUG),
                                dynamicObject.getString("name")),
                        ErrorLevel.FatalError);
                // Records the stored payer found here as the holder for the rest of the batch.
                lawEntityNumber.put(lawEntity.getString("number"), dynamicObject);
            } else {
                // The existing payer keeps the law entity, and any later row in the batch using
                // the same number is rejected against it.
                lawEntityNumber.put(lawEntity.getString("number"), welfarePayer);
            }
        }
    }
}
