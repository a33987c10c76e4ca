/*
 * Turns the dimension grid that the standard detail page keeps in a distributed cache, as JSON
 * keyed by page id, into the result entry of an insurance standard at save time.
 * getStandardDimDTOFromCache parses the cached text into StandardDimDTO,
 * insertCacheDataIntoResultEntityWhenSave validates each row and rebuilds the entry, and
 * createResultRow builds one entry row with its sub-rows. Only rows that pass validation are
 * written, and their seq values are renumbered consecutively.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimDTO;

/**
 * 参保标准服务：把详情界面缓存的维度数据写入结果分录
 */
public class SocInsuranceStandardService {

    private static final Log LOGGER = LogFactory.getLog(SocInsuranceStandardService.class);

    private static final String PROJECT = "sit-sitbs-business";

    public static SocInsuranceStandardService createInstance() {
        return new SocInsuranceStandardService();
    }

    /**
     * 详情界面以页面id为键缓存的维度数据
     *
     * @param pageId 页面id
     * @return 维度数据；没有缓存或缓存内容无法解析时为null
     */
    public static StandardDimDTO getStandardDimDTOFromCache(String pageId) {
        // The page id is used directly as the cache key, so the page must have stored its data
        // under that same id.
        String cacheText = DistributeSessionlessCache.get(pageId);
        if (cacheText == null || cacheText.trim().isEmpty()) {
            return null;
        }
        try {
            // A new Gson is used per call; JSON fields that are missing stay null, and the save
            // method replaces them with empty collections.
            return new Gson().fromJson(cacheText, StandardDimDTO.class);
        } catch (JsonParseException e) {
            LOGGER.error("SocInsuranceStandardService: cached dimension data of page " + pageId + " is unreadable", e);
            return null;
        }
    }

    /**
     * 保存时把缓存的维度行写入结果分录（先清空）：每行一条 stdentryentity（seq、各维度字段为基础资料引用），
     * 其子分录 subentryentity 为该行填写了的结果值（seq、insuritem、itemvalue）。
     * 缺少维度值或维度组合与前面的行重复的行不写入，每行一条提示。
     *
     * @param standardDimDTO    缓存的维度数据，为null时（缓存已失效）不写入并提示
     * @param stdEntryEntity    结果分录
     * @return 提示信息，全部写入时为空
     */
    public List<String> insertCacheDataIntoResultEntityWhenSave(StandardDimDTO standardDimDTO,
            DynamicObjectCollection stdEntryEntity) {
        List<String> errInfoList = new ArrayList<>(16);
        if (standardDimDTO == null) {
            errInfoList.add(ResManager.loadKDString("参保标准的明细数据已失效，请重新打开页面后再保存。",
                    "SocInsuranceStandardService_0", PROJECT));
            return errInfoList;
        }
        // Null maps or lists from partial JSON become empty ones, so the loops below need no null
        // checks.
        Map<String, String> dimNames = standardDimDTO.getDimNames() == null
                ? Collections.<String, String>emptyMap() : standardDimDTO.getDimNames();
        List<StandardDimDTO.DimRow> dimRows = standardDimDTO.getRows() == null
                ? Collections.<StandardDimDTO.DimRow>emptyList() : standardDimDTO.getRows();
        // The entry is cleared before any row is validated, so even when errors occur it ends up
        // holding only the rows that passed; the null-DTO return above leaves it untouched.
        stdEntryEntity.clear();
        // 维度组合 → 首次出现的行号
        Map<String, Integer> dimKeyAndLineMap = new HashMap<>(dimRows.size());
        for (int index = 0; index < dimRows.size(); index++) {
            int lineNo = index + 1;
            StandardDimDTO.DimRow dimRow = dimRows.get(index);
            Map<String, Long> dims = dimRow.getDims() == null ? Collections.<String, Long>emptyMap() : dimRow.getDims();
            StringJoiner missingDimSJ = new StringJoiner(MultiLangHelper.getMultiLangCommaDelimiter());
            StringJoiner dimKeySJ = new StringJoiner(",");
            // Every dimension in dimNames is required; a value of null or 0 counts as missing, and
            // all missing names for the row go into one message.
            for (Map.Entry<String, String> dimName : dimNames.entrySet()) {
                Long dimValue = dims.get(dimName.getKey());
                if (dimValue == null || dimValue == 0L) {
                    missingDimSJ.add(dimName.getValue());
                }
                // The key is built even when values are missing, but it is discarded when the row
                // is skipped.
                dimKeySJ.add(String.valueOf(dimValue));
            }
            if (missingDimSJ.length() > 0) {
                errInfoList.add(ResManager.loadKDString("第{0}行的维度“{1}”未填写。", "SocInsuranceStandardService_1",
                        PROJECT, String.valueOf(lineNo), missingDimSJ.toString()));
                continue;
            }
            // putIfAbsent records the first line number and returns it on later matches, so each
            // repeat cites the earliest row.
            Integer firstLineNo = dimKeyAndLineMap.putIfAbsent(dimKeySJ.toString(), lineNo);
            if (firstLineNo != null) {
                errInfoList.add(ResManager.loadKDString("第{0}行的维度组合与第{1}行重复。", "SocInsuranceStandardService_2",
                        PROJECT, String.valueOf(lineNo), String.valueOf(firstLineNo)));
                continue;
            }
            // seq comes from the current entry size, so skipped rows leave no gaps; if row 2 of 3
            // fails, rows 1 and 3 get seq 1 and 2.
            stdEntryEntity.add(createResultRow(stdEntryEntity.size() + 1, dimNames, dims, dimRow.getValues()));
        }
        return errInfoList;
    }

    private DynamicObject createResultRow(int seq, Map<String, String> dimNames, Map<String, Long> dims,
            Map<Long, String> values) {
        DynamicObject resultRow = new DynamicObject("stdentryentity");
        resultRow.set("seq", seq);
        for (String dimField : dimNames.keySet()) {
            // Each dimension field gets a stub object that carries only the id.
            DynamicObject dimValueDy = new DynamicObject(null);
            dimValueDy.set("id", dims.get(dimField));
            resultRow.set(dimField, dimValueDy);
        }
        DynamicObjectCollection subEntryEntity = resultRow.getDynamicObjectCollection("subentryentity");
        if (values != null) {
            for (Map.Entry<Long, String> value : values.entrySet()) {
                // Blank values are skipped and kept values are trimmed, so " 100 " is stored as
                // "100" and sub-row seq stays consecutive.
                if (value.getValue() == null || value.getValue().trim().isEmpty()) {
                    continue;
                }
                DynamicObject subRow = new DynamicObject("subentryentity");
                subRow.set("seq", subEntryEntity.size() + 1);
                DynamicObject insurItemDy = new DynamicObject(null);
                insurItemDy.set("id", value.getKey());
                subRow.set("insuritem", insurItemDy);
                subRow.set("itemvalue", value.getValue().trim());
                subEntryEntity.add(subRow);
            }
        }
        return resultRow;
    }
}
