/*
 * Runs only for the disable operation and stops a group of templates from losing all of its
 * enabled members. It takes the selected entities that are enabled and groups them by
 * TaxTemplateHelper.fetchGroupKey. It groups every enabled template in the database the same way.
 * Where a group's selected count reaches its enabled count, some selected templates are marked as
 * not disablable. setErrMsg then adds an error to each entity whose id matches a marked one.
 */
package kd.sit.sitbs.opplugin.web.taxtemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbs.business.taxtemplate.TaxImportExportTmpDBHelper;
import kd.sit.sitbs.business.taxtemplate.TaxTemplateHelper;

/**
 * @description 适用场景下的唯一启用方案的禁用校验程序
 */
public class TemplateDisableValidator extends AbstractValidator {

    @Override
    public void validate() {
        // TemplateEnableOp also registers this validator, so every other operation key must pass
        // without checks.
        if ("disable".equals(this.getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            List<DynamicObject> list = new ArrayList<>();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dy = dataEntity.getDataEntity();
                // Selections that are already disabled are left out, so they do not count against
                // their group.
                if (dy.getBoolean("enable")) {
                    // 启用状态才需要进行禁用校验
                    list.add(dy);
                }
            }
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            // The checks stop early when nothing enabled is selected or no group hits its limit.
            List<DynamicObject> canNotDisable = doDisableValidate(list);
            if (CollectionUtils.isEmpty(canNotDisable)) {
                return;
            }
            // 设置错误信息
            setErrMsg(dataEntities, canNotDisable);

        }
    }

    /**
     * Entities are matched by id against the marked list. Collecting them in a set gives each
     * entity a single message even if its id is marked more than once.
     */
    private void setErrMsg(ExtendedDataEntity[] dataEntities, List<DynamicObject> doDisableDys) {
        Set<ExtendedDataEntity> set = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            for (DynamicObject disableDy : doDisableDys) {
                if (dy.getLong("id") == disableDy.getLong("id")) {
                    set.add(dataEntity);
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : set) {
            String errmsg = ResManager.loadKDString("适用场景下的唯一启用方案不允许禁用。", "TemplateDisableValidator_1",
                "sit-sitbs-opplugin");
            // The level is set on every pass but is always the same Error value.
            this.setErrorLevel(ErrorLevel.Error);
            this.addErrorMessage(extendedDataEntity, errmsg);
        }
    }

    private List<DynamicObject> doDisableValidate(List<DynamicObject> list) {
        // 选中的所有可禁用的方案归拢相同key
        Map<Object, List<DynamicObject>> selectedMap = list.stream()
            .collect(Collectors.groupingBy(TaxTemplateHelper::fetchGroupKey));

        // 所有启用状态的方案
        Map<String, List<DynamicObject>> allEnablesMap = Arrays.stream(this.getAllEnableTemplate())
            .collect(Collectors.groupingBy(TaxTemplateHelper::fetchGroupKey));

        List<DynamicObject> canNotDisableList = new ArrayList<>(selectedMap.size());
        for (Map.Entry<Object, List<DynamicObject>> entry : selectedMap.entrySet()) {
            List<DynamicObject> allEnableList = allEnablesMap.get(entry.getKey());
            List<DynamicObject> selectedList = entry.getValue();
            // A group with no enabled match ends the loop and returns what was collected so far,
            // so later groups are not checked.
            if (CollectionUtils.isEmpty(allEnableList)) {
                // 可能均查询不到
                return canNotDisableList;
            }
            // 查询出来小于等于选中的则有问题
            if (allEnableList.size() <= selectedList.size()) {
                int index = allEnableList.size() - 1;
                if (index > 0) {
                    canNotDisableList.addAll(selectedList.subList(index, selectedList.size()));
                } else {
                    // When the group has a single enabled template (index 0), every selected
                    // entity in that group is marked.
                    canNotDisableList.addAll(selectedList);
                }
            }
        }
        return canNotDisableList;
    }

    private DynamicObject[] getAllEnableTemplate() {
        QFilter filter = new QFilter("enable", "=", "1");
        return TaxImportExportTmpDBHelper.queryTemplatesByEnableStatus(filter);
    }
}
