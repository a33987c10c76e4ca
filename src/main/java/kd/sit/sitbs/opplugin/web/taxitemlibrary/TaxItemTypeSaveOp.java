/*
 * Copies saved levels back onto tax item type records inside the operation's transaction. It reads
 * a node list that earlier code left in GlobalParam and maps each node id to its level. It then
 * loads the sitbs_taxitemtype records with those ids and writes the levels back in one update. The
 * GlobalParam entry is removed in a finally block, whether or not the update runs or fails.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * @description 处理税项类型层级关系
 */
public class TaxItemTypeSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        try {
            // The cast is unchecked. A null or empty list skips the query and the update, but the
            // finally block still removes the entry.
            List<DynamicObject> allNodes = (List<DynamicObject>) GlobalParam.get("allNodes");
            if (null != allNodes && allNodes.size() > 0) {
                // 保存的税项类型和层级映射信息
                Map<String, Integer> allNodesAndLevel = allNodes.stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getInt("level")));
                HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitemtype");

                // 查询条件
                QFilter idFilter = new QFilter("id", "in", allNodesAndLevel.keySet().stream().map(Long::valueOf).collect(
                    Collectors.toSet()));
                DynamicObject[] dynamicObjects = helper.query("id,level", new QFilter[] {idFilter});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String id = dynamicObject.getString("id");
                    // 所有节点修改为保存后的层级
                    dynamicObject.set("level", allNodesAndLevel.get(id));
                }
                helper.update(dynamicObjects);
            }
        } finally {
            // Runs even when the query or the update throws, so the entry does not stay behind
            // after this operation.
            GlobalParam.remove();
        }
    }
}
