package kd.sit.sitbs.business.socinsurance.dto;

import java.util.List;
import java.util.Map;

/**
 * 参保标准详情界面缓存的维度数据（缓存中为 JSON 文本）：
 * <pre>
 * {"dimNames": {"维度字段": "维度名称", ...},
 *  "rows": [{"dims": {"维度字段": 维度值id, ...}, "values": {"险种项目id": "结果值", ...}}, ...]}
 * </pre>
 * dimNames 按列的顺序列出每行都要填写的维度；rows 按界面行的顺序排列。
 */
public class StandardDimDTO {

    private Map<String, String> dimNames;

    private List<DimRow> rows;

    public Map<String, String> getDimNames() {
        return dimNames;
    }

    public List<DimRow> getRows() {
        return rows;
    }

    /**
     * 一行维度组合及其结果值
     */
    public static class DimRow {

        /**
         * 维度字段 → 维度值（基础资料id）
         */
        private Map<String, Long> dims;

        /**
         * 险种项目id → 结果值
         */
        private Map<Long, String> values;

        public Map<String, Long> getDims() {
            return dims;
        }

        public Map<Long, String> getValues() {
            return values;
        }
    }
}
