/*
 * Validates configurations on save, submit, audit and change operations with two independent
 * checks. Unless the option marks an upgrade, each record's country-plus-insurance-type key is
 * looked up among all audited and enabled configurations, and a match with a different boid is
 * fatal. During audit, records that pass are added to that map so later records in the batch are
 * checked against them. When one record is saved from the detail view, the service also checks its
 * rentryentity result rows.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandardcfg;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standardcfg.helper.SocInsuranceStandardCfgHelper;
import kd.sit.sitbs.business.socinsurance.standardcfg.service.SocInsuranceStandardCfgService;

public class SInsurStandardCfgSaveValidator extends AbstractValidator {

    /**
     * Operation keys for which the country-plus-insurance-type check runs; any other key skips it.
     */
    private static final Set<String> NEED_CHECK_INSUR_TYPE_REPEATED_OPERATORS = Sets.newHashSet("save", "submit", "audit", "changesave", "auditconfirmchange", "confirmchange");

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        if (dataEntities.length == 0) {
            return;
        }

        // The flag returned by tryGetVariableValue, not the value in the RefObject, decides
        // whether the records count as upgrade data.
        boolean isUpgrade = this.getOption().tryGetVariableValue("isUpgrade", new RefObject<>(Boolean.TRUE.toString()));

        // 升级数据不校验“国家地区+参保类型”重复性
        if (!isUpgrade && NEED_CHECK_INSUR_TYPE_REPEATED_OPERATORS.contains(operateKey)) {

            // 全量处于审核，启用两种状态的社保配置方案
            Map<String, DynamicObject> auditAndEnableInsurTypeCfgs = SocInsuranceStandardCfgHelper.queryAuditAndEnableInsurTypeCfgs();

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject cfgInfoDy = dataEntity.getDataEntity();

                long countryId = cfgInfoDy.getLong("country.id");
                long insurTypeId = cfgInfoDy.getLong("insurtype.id");

                // key为国家地区+参保类型
                String key = countryId + "," + insurTypeId;
                DynamicObject auditAndEnableCfgDy = auditAndEnableInsurTypeCfgs.get(key);

                // 已审核或启用的方案中存在其他相同【国家地区+参保类型】的社保配置方案
                if (auditAndEnableCfgDy != null && cfgInfoDy.getLong("boid") != auditAndEnableCfgDy.getLong("boid")) {
                    String errInfo = SocInsuranceErrInfoEnum.INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG.getErrInfo(
                            cfgInfoDy.getString("insurtype.name"),
                            auditAndEnableCfgDy.getString("name")
                    );
                    addFatalErrorMessage(dataEntity, errInfo);
                } else {
                    // 审核时将本次已审核的方案加入，以校验同批次内相同【国家地区+参保类型】
                    if ("audit".equals(operateKey) && "B".equals(cfgInfoDy.getString("status"))) {
                        auditAndEnableInsurTypeCfgs.put(key, cfgInfoDy);
                    }
                }
            }
        }

        // 详情界面保存时，需校验结果分录内容
        boolean needCheckResultEntity = dataEntities.length == 1
                && getOption().tryGetVariableValue("is_detail_view", new RefObject<>(Boolean.TRUE.toString()));

        if (needCheckResultEntity) {
            ExtendedDataEntity dataEntity = this.getDataEntities()[0];
            DynamicObject cfgInfoDy = dataEntity.getDataEntity();

            SocInsuranceStandardCfgService cfgService = SocInsuranceStandardCfgService.createInstance();
            List<String> errorInfoList = cfgService.getErrorInfoList(cfgInfoDy.getDynamicObjectCollection("rentryentity"));

            errorInfoList.forEach(errInfo -> addFatalErrorMessage(dataEntity, errInfo));
        }
    }
}
