/*
 * Validates standard configurations at enable time and checks their result entry. For enabling, it
 * loads every enabled configuration once and groups them by country-and-type key. It then walks
 * the batch in order and rejects a configuration when a stored enabled configuration of another
 * business object holds its key, or when an earlier accepted batch member does. Configurations are
 * matched across versions by getBoId, so a configuration never clashes with its own versions.
 */
package kd.sit.sitbs.business.socinsurance.standardcfg.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbs.business.socinsurance.standardcfg.helper.SocInsuranceStandardCfgHelper;

/**
 * 参保标准配置服务：启用时的重复校验、结果分录校验
 */
public class SocInsuranceStandardCfgService {

    private static final String PROJECT = "sit-sitbs-business";

    public static SocInsuranceStandardCfgService createInstance() {
        return new SocInsuranceStandardCfgService();
    }

    /**
     * 启用后会与其他可用配置“国家地区+险种”相同的参保标准配置：库中已有可用（enable 为 1）的其他配置（boid 不同），
     * 或本批次中排在前面的配置已占用该组合（前者优先提示）
     *
     * @param dataEntities 本次启用的参保标准配置
     * @return 不允许启用的配置 → 提示信息（按批次顺序）
     */
    public Map<ExtendedDataEntity, String> getRepetitiveExtendedDataEntity(ExtendedDataEntity[] dataEntities) {
        Map<ExtendedDataEntity, String> errMap = new LinkedHashMap<>(16);
        if (dataEntities == null || dataEntities.length == 0) {
            return errMap;
        }
        // Only enable is filtered here, with no status condition, so enabled configurations in any
        // status can block.
        DynamicObject[] enabledCfgDys = new HRBaseServiceHelper(SocInsuranceStandardCfgHelper.STANDARD_CFG_ENTITY)
                .query("id,boid,name,country,insurtype,enable", new QFilter[]{new QFilter("enable", "=", "1")});
        // A list is kept per key, so a configuration from the same business object cannot hide
        // another one that clashes.
        Map<String, List<DynamicObject>> enabledCfgMap = new HashMap<>(enabledCfgDys.length);
        for (DynamicObject enabledCfgDy : enabledCfgDys) {
            enabledCfgMap.computeIfAbsent(SocInsuranceStandardCfgHelper.getCountryAndInsurTypeKey(enabledCfgDy),
                    key -> new ArrayList<>(2)).add(enabledCfgDy);
        }
        // 本批次已通过校验的配置，key为国家地区+险种
        Map<String, DynamicObject> batchCfgMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject cfgDy = dataEntity.getDataEntity();
            String key = SocInsuranceStandardCfgHelper.getCountryAndInsurTypeKey(cfgDy);
            // boid falls back to id for new data, so configurations are compared by business
            // object rather than by version.
            long boid = getBoId(cfgDy);
            // The first stored configuration with a different business object decides the message.
            DynamicObject otherEnabledCfgDy = enabledCfgMap.getOrDefault(key, new ArrayList<>(0)).stream()
                    .filter(enabledCfgDy -> getBoId(enabledCfgDy) != boid).findFirst().orElse(null);
            if (otherEnabledCfgDy != null) {
                errMap.put(dataEntity, ResManager.loadKDString(
                        "参保标准配置“{0}”：险种“{1}”在同一国家/地区下已存在可用的参保标准配置“{2}”，不允许启用。",
                        "SocInsuranceStandardCfgService_0", PROJECT, cfgDy.getString("name"),
                        cfgDy.getString("insurtype.name"), otherEnabledCfgDy.getString("name")));
                // Rejected configurations are not added to batchCfgMap, so later batch members are
                // checked only against stored configurations and accepted batch members.
                continue;
            }
            DynamicObject batchCfgDy = batchCfgMap.get(key);
            if (batchCfgDy != null) {
                errMap.put(dataEntity, ResManager.loadKDString(
                        "参保标准配置“{0}”：险种“{1}”在同一国家/地区下与本次启用的参保标准配置“{2}”重复，不允许同时启用。",
                        "SocInsuranceStandardCfgService_1", PROJECT, cfgDy.getString("name"),
                        cfgDy.getString("insurtype.name"), batchCfgDy.getString("name")));
                continue;
            }
            // A configuration is recorded only after it passes; with batch A then B on the same
            // key and nothing stored, A passes and B is rejected with a message naming A.
            batchCfgMap.put(key, cfgDy);
        }
        return errMap;
    }

    /**
     * 结果分录校验：未填写险种项目的行、险种项目与前面的行重复的行，各汇总为一条提示（列出行号）
     *
     * @param resultEntryEntity 结果分录 rentryentity
     * @return 提示信息，全部通过时为空
     */
    public List<String> getErrorInfoList(DynamicObjectCollection resultEntryEntity) {
        List<String> errInfoList = new ArrayList<>(2);
        if (resultEntryEntity == null || resultEntryEntity.isEmpty()) {
            return errInfoList;
        }
        StringJoiner incompleteRowSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
        StringJoiner repetitiveRowSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
        Map<Long, String> insurItemIdAndRowMap = new HashMap<>(resultEntryEntity.size());
        for (int index = 0; index < resultEntryEntity.size(); index++) {
            DynamicObject resultRow = resultEntryEntity.get(index);
            // seq 0 means the row is not yet numbered, so its 1-based position is shown instead.
            String lineNo = resultRow.getLong("seq") == 0 ? String.valueOf(index + 1) : resultRow.getString("seq");
            long insurItemId = resultRow.getLong("insuritem.id");
            if (insurItemId == 0) {
                incompleteRowSJ.add(lineNo);
            } else if (insurItemIdAndRowMap.putIfAbsent(insurItemId, lineNo) != null) {
                repetitiveRowSJ.add(lineNo);
            }
        }
        // Each kind of problem yields one message that joins all its line numbers, so the list has
        // at most two entries.
        if (incompleteRowSJ.length() > 0) {
            errInfoList.add(ResManager.loadKDString("结果分录第{0}行的险种项目未填写。",
                    "SocInsuranceStandardCfgService_2", PROJECT, incompleteRowSJ.toString()));
        }
        if (repetitiveRowSJ.length() > 0) {
            errInfoList.add(ResManager.loadKDString("结果分录第{0}行的险种项目重复。",
                    "SocInsuranceStandardCfgService_3", PROJECT, repetitiveRowSJ.toString()));
        }
        return errInfoList;
    }

    /**
     * 业务对象id：boid，尚未生成时为id
     */
    private static long getBoId(DynamicObject cfgDy) {
        long boid = cfgDy.getLong("boid");
        return boid == 0 ? cfgDy.getLong("id") : boid;
    }
}
