/*
 * Pairs each record in the batch with the id of its belongcountry reference. It then fails records
 * whose id is in the set returned by CombinePageCfgHelper.getAlreadyUsedBelongCountries, reporting
 * the belong-country name.
 */
package kd.sit.sitbs.opplugin.web.multiview;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbp.business.multiview.CombinePageCfgHelper;

/**
 * 校验归属国家／地区是否已被多视图方案使用，已使用时提示：名称为{0}的国家／地区归属已被使用。
 */
public class CombinePageCfgCommonValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A list of pairs rather than a map keeps every record, even when several records share
        // the same belong-country id.
        List<Map.Entry<Long,ExtendedDataEntity>> belongCountryIdAndEntities =
                new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject entity = dataEntity.getDataEntity();
            long belongCountryId = entity.getDynamicObject("belongcountry")
                    .getLong("id");
            belongCountryIdAndEntities.add(new AbstractMap.SimpleEntry<>(belongCountryId,dataEntity));
        }

        checkAuditedAndEnabledBelongCountry(belongCountryIdAndEntities);
    }


    private void checkAuditedAndEnabledBelongCountry(List<Map.Entry<Long,ExtendedDataEntity>> belongCountryIdAndEntities ){
        // Fetched once for the whole batch, before the loop.
        Set<Long> usedBelongCountries = CombinePageCfgHelper.getAlreadyUsedBelongCountries();
        for (Map.Entry<Long,ExtendedDataEntity> extendedDataEntityEntry : belongCountryIdAndEntities){
            final DynamicObject dataEntity = extendedDataEntityEntry.getValue().getDataEntity();
            String status = dataEntity.getString("status");
            String enable = dataEntity.getString("enable") ;
            // 只校验：状态C且禁用；状态B且启用
            if (!("C".equals(status)  && "0".equals(enable)
                    || "B".equals(status)  && "1".equals(enable) )){
                continue;
            }

            if (usedBelongCountries.contains(extendedDataEntityEntry.getKey())){
                String belongCountryName = extendedDataEntityEntry.getValue().getDataEntity()
                        .getString("belongcountry.name");

                String msg = MessageFormat.format(ResManager.loadKDString(
                        "名称为{0}的国家/地区归属已被使用。", "CombinePageCfgCommonValidator_0",
                        "sit-sitbs-opplugin"), belongCountryName);
                // Each matching record gets its own fatal error, so several records that share a
                // used belong country are all reported.
                addFatalErrorMessage(extendedDataEntityEntry.getValue(), msg);
            }
        }
    }


}
