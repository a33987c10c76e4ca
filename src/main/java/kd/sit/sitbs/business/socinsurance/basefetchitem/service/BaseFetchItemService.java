/*
 * Maps each fetch item id to the fetch configurations whose entry rows reference it, optionally
 * limited to one enable state. The query selects configurations that have any matching entry row.
 * The loop then walks every row of each configuration and files the configuration under each
 * requested item it mentions.
 */
package kd.sit.sitbs.business.socinsurance.basefetchitem.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 取数项目服务：查询引用取数项目的取数配置
 */
public class BaseFetchItemService {

    /**
     * 取数配置（分录 entryentity 的每行通过 fetchitem 引用一个取数项目）
     */
    private static final String FETCH_CFG_ENTITY = "hsbs_sinsbsfetchcfg";

    private static final String FETCH_ITEM_ID = "entryentity.fetchitem.id";

    private BaseFetchItemService() {
    }

    /**
     * 查询引用了这些取数项目的取数配置
     *
     * @param itemIds 取数项目id
     * @param status  0：任意状态的取数配置；其他值：只查启用状态（enable）等于该值的取数配置
     * @return 取数项目id → 引用它的取数配置（未被引用的取数项目不在其中）
     */
    public static Map<Long, List<DynamicObject>> getBaseFetchCfgInfoByStatus(List<Long> itemIds, int status) {
        Map<Long, List<DynamicObject>> itemIdAndCfgsMap = new HashMap<>(16);
        if (itemIds == null || itemIds.isEmpty()) {
            return itemIdAndCfgsMap;
        }
        // The set removes duplicate ids and serves both the query filter and the per-row
        // membership test below.
        Set<Long> itemIdSet = new HashSet<>(itemIds);
        QFilter filter = new QFilter(FETCH_ITEM_ID, "in", itemIdSet);
        if (status != 0) {
            // The status number is compared as text, so status 1 matches enable "1".
            filter.and(new QFilter("enable", "=", String.valueOf(status)));
        }
        DynamicObject[] fetchCfgs = new HRBaseServiceHelper(FETCH_CFG_ENTITY)
                .query("id,number,name,enable,entryentity.fetchitem", new QFilter[]{filter});
        for (DynamicObject fetchCfg : fetchCfgs) {
            // 同一配置多行引用同一取数项目时只记一次
            Set<Long> usedItemIds = new HashSet<>(16);
            for (DynamicObject entryRow : fetchCfg.getDynamicObjectCollection("entryentity")) {
                long itemId = entryRow.getLong("fetchitem.id");
                // Rows pointing to items that were not asked for are ignored, and add() returning
                // false drops repeated rows; a config with two rows on item 9 is listed once under
                // 9, while a config referencing items 9 and 10 appears under both.
                if (itemIdSet.contains(itemId) && usedItemIds.add(itemId)) {
                    itemIdAndCfgsMap.computeIfAbsent(itemId, key -> new ArrayList<>(4)).add(fetchCfg);
                }
            }
        }
        return itemIdAndCfgsMap;
    }
}
