/*
 * Validates payer-to-standard links for two operation keys; any other key runs no checks. For
 * "save", baseValidate checks each entity: required fields, matching orgs, org permission, the
 * state and existence of each linked standard and the payer, the effective date and the insurance
 * place. Entities that pass are then rejected if their payer number repeats within the batch or if
 * a stored link already uses the payer. For "confirmchangenoaudit", entities that pass
 * baseValidate are compared with the stored record that has the same boid, and a changed payer is
 * rejected. baseValidate stops at the first failure, so each entity gets at most one base error.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 关联参保标准保存
 */

public class CoanddimRefValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The framework supplies the batch in dataEntities, and all checks go through
        // validateDataEntities.
        validateDataEntities(this.dataEntities);

    }

    /**
     * 必填校验
     *
     * @param extendedDataEntity 校验对象
     * @return false失败 true成功
     */
    private boolean baseValidate(ExtendedDataEntity extendedDataEntity) {
        // Each failed check adds one message and returns false at once. The caller then skips the
        // entity, so later checks never run on data that is incomplete.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject welfarePayer = dataEntity.getDynamicObject("welfarepayer");
        DynamicObject org = dataEntity.getDynamicObject("org");
        // 1、必填校验
        if (welfarePayer == null) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“参保单位”。", "CoanddimRefValidator_11", "sit-sitbs-opplugin"));
            return false;
        }
        if (org == null) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“社保公积金管理组织”。", "CoanddimRefValidator_12", "sit-sitbs-opplugin"));
            return false;
        }
        // This runs only after both references are known to be non-null. A payer whose org id is
        // 100 fails on a link whose org id is 200.
        if(welfarePayer.getLong("org.id") != dataEntity.getLong("org.id")) {
            this.addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("填入的社保公积金管理组织与参保单位自身的社保公积金管理组织不一致。", "CoanddimRefValidator_10", "sit-sitbs-opplugin"));
            return false;
        }

        // Only whether the "save_type" variable is present matters here, and the RefObject value
        // is discarded. When the variable is set, the permission check is skipped.
        if(!getOption().tryGetVariableValue("save_type", new RefObject<>())) {
            // The "currbizappid" option is mapped to an app number, and the current user's
            // permission is then checked for the link's org id on the sitbs_coanddimref entity.
            String appid = getOption().getVariableValue("currbizappid");
            // 权限校验
            if (!SITPermissionServiceHelper.hasOrgPermission(dataEntity.getLong("org.id"), AppHelper.getAppNumberById(appid), "sitbs_coanddimref", "47156aff000000ac")) {
                this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("当前用户无社保公积金管理组织的数据权限，请联系管理员。", "CoanddimRefValidator_9", "sit-sitbs-opplugin"));
                return false;
            }
        }
        // A null or empty standards collection is rejected before the date check, so the loop
        // below always has at least one row.
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("mulsinsurstd");
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“参保标准”。", "CoanddimRefValidator_4", "sit-sitbs-opplugin"));
            return false;
        }
        // 2、参保标准校验
        Date bsed = dataEntity.getDate("bsed");
        // Every standard row below is compared against bsed, so it must be present before the loop
        // starts.
        if (bsed == null) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写“关联参保标准生效日期”。", "CoanddimRefValidator_5", "sit-sitbs-opplugin"));
            return false;
        }
        // Rows are checked in order, and the first failing row ends the validation, so later rows
        // are not reported. A row passes only if its standard has status "C" and enable "1", both
        // compared as exact strings.
        for (DynamicObject sinSurStd : dynamicObjectCollection) {
            if (!HRStringUtils.equals(sinSurStd.getString("fbasedataid.status"), "C")) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。", "CoanddimRefValidator_13", "sit-sitbs-opplugin"));
                return false;
            }
            if (!HRStringUtils.equals(sinSurStd.getString("fbasedataid.enable"), "1")) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。", "CoanddimRefValidator_13", "sit-sitbs-opplugin"));
                return false;
            }
            // The existence check queries the stored sitbs_sinsurstd table by id, once for each
            // row, so every linked standard adds one query.
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
            if (!hrBaseServiceHelper.isExists(new QFilter("id", "=", sinSurStd.getLong("fbasedataid.id")))) {
                this.addErrorMessage(extendedDataEntity,
                        MessageFormat.format(ResManager.loadKDString("参保标准：{0}不存在，请检查。", "CoanddimRefValidator_2", "sit-sitbs-opplugin"), sinSurStd.getString("fbasedataid.name")));
                return false;
            }
            // The payer's existence is checked again on each pass of the loop, always with the
            // same primary key.
            hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
            if (!hrBaseServiceHelper.isExists(new QFilter("id", "=", welfarePayer.getPkValue()))) {
                this.addErrorMessage(extendedDataEntity,
                        MessageFormat.format(ResManager.loadKDString("参保单位：{0}不存在，请检查。", "CoanddimRefValidator_1", "sit-sitbs-opplugin"), welfarePayer.getString("name")));
                return false;
            }
            // This reads the earliest effective date that CoanddimRefSaveOp adds to the loaded
            // fields.
            Date sinSurStdBsed = sinSurStd.getDate("fbasedataid.firstbsed");

            // 关联参保标准生效日期早于参保标准最早生效日期时，不允许保存
            if (bsed.before(sinSurStdBsed)) {
                // Because before() is strict, a link dated on the standard's earliest effective
                // date passes, and one dated a day earlier fails.
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("关联参保标准生效日期必须大于等于参保标准的最早生效日期。", "CoanddimRefValidator_0", "sit-sitbs-opplugin"));
                return false;
            }
            // 3.参保单位与参保标准的参保地不一致
            long welfarePayerPlaceId = welfarePayer.getLong("placeofwelfare.id");
            long sinSurStdPlaceId = sinSurStd.getLong("fbasedataid.insurarea.id");
            // The payer's place of welfare and the standard's insurance area must have the same id
            // on every row.
            if (welfarePayerPlaceId != sinSurStdPlaceId) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("参保单位所属的参保地与参保标准所属的参保地不一致。", "CoanddimRefValidator_3", "sit-sitbs-opplugin"));
                return false;
            }
        }
        // This is reached only when every required field and every standard row has passed.
        return true;
    }

    /**
     * 校验实体
     *
     * @param dataEntities 当前实体列表
     */
    private void validateDataEntities(ExtendedDataEntity[] dataEntities) {
        // The operation key decides which branch runs.
        String operateKey = this.getOperateKey();
        // 保存时校验
        if (HRStringUtils.equals(operateKey, "save")) {
            // 存储，在单据中不能存在相同的数据
            Map<String, ExtendedDataEntity> groupMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
            // Entities that fail baseValidate already carry an error and are left out of the
            // duplicate map. Only entities that pass can block later duplicates.
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                if (!baseValidate(extendedDataEntity)) {
                    continue;
                }
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                DynamicObject welfarePayer = dataEntity.getDynamicObject("welfarepayer");
                // The payer number is the duplicate key, and the name is used only in messages.
                String welfarePayerName = welfarePayer.getString("name");
                String welfarePayerNumber = welfarePayer.getString("number");
                // 4、校验单据数据是否与本单据中存在冲突
                if (groupMap.containsKey(welfarePayerNumber)) {
                    // The first entity with a given payer number is kept, and later ones are
                    // rejected. In a batch with numbers A, B, A, only the third entity gets this
                    // error.
                    this.addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准，导入失败。", "CoanddimRefValidator_6", "sit-sitbs-opplugin"), welfarePayerName));
                    continue;
                } else {
                    groupMap.put(welfarePayerNumber, extendedDataEntity);
                }
                // 5、校验是否有关联在库数据
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
                // The stored-link check also runs on the first entity of each payer number, so it
                // can still fail when the batch itself has no duplicates.
                if (hrBaseServiceHelper.isExists(new QFilter("welfarepayer", "=", welfarePayer.getPkValue()))) {
                    // A "save_type" of "page" gives the plain message. A missing value or any
                    // other value gives the import-failure wording.
                    if(this.getOption().tryGetVariableValue("save_type", new RefObject<>()) && HRStringUtils.equals(getOption().getVariableValue("save_type"), "page")) {
                        this.addErrorMessage(extendedDataEntity,
                                MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准。", "CoanddimRefValidator_8", "sit-sitbs-opplugin"), welfarePayerName));
                    }else {
                        this.addErrorMessage(extendedDataEntity,
                                MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准，导入失败。", "CoanddimRefValidator_6", "sit-sitbs-opplugin"), welfarePayerName));
                    }
                }
            }
        } else if (HRStringUtils.equals(operateKey, "confirmchangenoaudit")) {
            // 变更保存时校验
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                if (!baseValidate(extendedDataEntity)) {
                    continue;
                }
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // This fetches only the welfarepayer field of the stored record with the same
                // boid, so the payer being saved can be compared with the stored one.
                long boId = dataEntity.getLong("boid");
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
                DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("welfarepayer",
                    new QFilter[]{new QFilter("boid", "=", boId)});
                // 6、变更时不能修改最新版本的关联参保标准的参保单位
                if (dynamicObject.getLong("welfarepayer.id") != dataEntity.getLong("welfarepayer.id")) {
                    // No continue is needed here, because this is the last step of the loop.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("参保单位不允许修改", "CoanddimRefValidator_7", "sit-sitbs-opplugin"));
                }
            }
        }
    }
}
