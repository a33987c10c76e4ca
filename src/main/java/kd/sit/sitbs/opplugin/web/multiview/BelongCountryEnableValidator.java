/*
 * Rejects enabling a record when its country and business type pair repeats within the same batch,
 * or is already held by an enabled, audited record in sitbs_belongcountry. Records are first
 * indexed by id. The in-batch check flags duplicates and removes them from that index, and the
 * database check then runs only over the records left. Both checks build the pair key by appending
 * the business type string to the country id; for example, country 100 with type "A" gives "100A".
 */
package kd.sit.sitbs.opplugin.web.multiview;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BelongCountryEnableValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        // Keyed by record id so that the duplicate check can drop flagged records before the
        // second check runs.
        final Map<Long, ExtendedDataEntity>
                idToEntityMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            long id = entity.getLong("id");
            idToEntityMap.put(id, dataEntity);
        }
        //同一批次内，相同国家/地区及业务域多次启用
        checkHasSameCountry(idToEntityMap);

        //启用校验：国家/地区及业务域已有流程审批通过的国家/地区了
        checkHasAlreadyUsedCountry(idToEntityMap);
    }

    /**
     * Groups the remaining records by pair key. Every record in a group of two or more gets a
     * fatal error naming the first record's country. It is also removed from the shared id map, so
     * the later database check does not report it a second time. Example: two records with country
     * 100 and type "A" both land under "100A", both fail, and both leave the map.
     */
    private void checkHasSameCountry(Map<Long, ExtendedDataEntity> idToEntityMap) {
        Map<String, List<ExtendedDataEntity>> countryIdToEntityMap =
                new HashMap<>(idToEntityMap.size());
        for (ExtendedDataEntity dataEntity : idToEntityMap.values()) {
            final DynamicObject entity = dataEntity.getDataEntity();
            long countryId = entity.getLong("country.id");
            String businessType = entity.getString("businesstype");
            List<ExtendedDataEntity> entityLists = countryIdToEntityMap.get(countryId + businessType);
            if (null != entityLists) {
                entityLists.add(dataEntity);
                continue;
            }

            List<ExtendedDataEntity> entityList = new ArrayList<>(16);
            entityList.add(dataEntity);
            countryIdToEntityMap.put(countryId + businessType, entityList);
        }
        for (List<ExtendedDataEntity> entityList : countryIdToEntityMap.values()) {
            if (entityList.size() > 1) {
                String countryName = entityList.get(0).getDataEntity()
                        .getString("country.name");
                String msg = MessageFormat.format(ResManager.loadKDString(
                        "多条名称为{0}的国家/地区数据正在启用，只能选择一条进行操作。",
                        "BelongCountryEnableValidator_1", "sit-sitbs-opplugin"), countryName);
                for (final ExtendedDataEntity extendedDataEntity : entityList) {
                    addFatalErrorMessage(extendedDataEntity, msg);
                    long id = extendedDataEntity.getDataEntity().getLong("id");
                    idToEntityMap.remove(id);
                }
            }
        }
    }

    private void checkHasAlreadyUsedCountry(Map<Long, ExtendedDataEntity> idToEntityMap) {
        // After the duplicate check, each pair key is unique among the remaining records, so put
        // never replaces an entry here.
        Map<String, ExtendedDataEntity> countryIdToEntityMap = new HashMap<>(idToEntityMap.size());
        for (final ExtendedDataEntity entity : idToEntityMap.values()) {
            long countryId = entity.getDataEntity().getLong("country.id");
            String businessType = entity.getDataEntity().getString("businesstype");
            countryIdToEntityMap.put(countryId + businessType, entity);
        }
        // Loaded once per validation, not once per record.
        Set<String> alreadyUsedCountry = getAlreadyUsedCountry();

        for (Map.Entry<String, ExtendedDataEntity> extendedDataEntityEntry : countryIdToEntityMap.entrySet()) {
            if (alreadyUsedCountry.contains(extendedDataEntityEntry.getKey())) {
                String countryName = extendedDataEntityEntry.getValue().getDataEntity()
                        .getString("country.name");
                String msg = MessageFormat.format(ResManager.loadKDString(
                        "名称为{0}的国家/地区已被使用。", "BelongCountryEnableValidator_0",
                        "sit-sitbs-opplugin"), countryName);
                addFatalErrorMessage(extendedDataEntityEntry.getValue(), msg);
            }
        }
    }

    /**
     * Returns the pair keys of sitbs_belongcountry records with enable equal to "1" and status
     * equal to "C". The keys are built the same way as in the checks, so the set lookups match.
     */
    private Set<String> getAlreadyUsedCountry() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_belongcountry");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auditFilter = new QFilter("status", "=", "C");
        DynamicObject[] dys = helper.query("id, country.id, businesstype",
                new QFilter[]{enableFilter, auditFilter});
        Set<String> countryIds = new HashSet<>(dys.length);
        for (final DynamicObject dy : dys) {
            long countryId = dy.getLong("country.id");
            String businessType = dy.getString("businesstype");
            countryIds.add(countryId + businessType);
        }
        return countryIds;
    }

}
