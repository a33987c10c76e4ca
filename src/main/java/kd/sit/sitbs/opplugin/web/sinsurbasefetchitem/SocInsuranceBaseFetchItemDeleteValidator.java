/*
 * Blocks deleting fetch items that a fetch configuration still references. It collects the ids of
 * every row in the operation and calls BaseFetchItemService once for the whole batch. The keys of
 * the returned map are treated as the referenced item ids. Each matching row gets a fatal error
 * naming the configuration entity by its metadata display name.
 */
package kd.sit.sitbs.opplugin.web.sinsurbasefetchitem;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.socinsurance.basefetchitem.service.BaseFetchItemService;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;

/**
 * 取数项配置-删除-校验
 *
 */
public class SocInsuranceBaseFetchItemDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // An empty batch returns before the metadata lookup and the service call.
        if (ArrayUtils.isEmpty(this.getDataEntities())) {
            return;
        }
        // 已被取数配置引用的取数项不允许删除
        MainEntityType refMainType =  EntityMetadataCache.getDataEntityType("hsbs_sinsbsfetchcfg");
        // The display name is read once and reused in every row's message.
        String cfgEntityName = refMainType.getDisplayName().toString();
        List<Long> billIds = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getDataEntity)
                .map(object -> object.getLong("id")).collect(Collectors.toList());
        // Only the key set of the returned map is used; its values are ignored here.
        Set<Long> refBillIds = BaseFetchItemService.getBaseFetchCfgInfoByStatus(billIds, 0).keySet();
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            if (refBillIds.contains(extendedDataEntity.getDataEntity().getLong("id"))) {
                this.addFatalErrorMessage(extendedDataEntity,
                        SocInsuranceErrInfoEnum.COMMON_REF_CAN_NOT_DEL.getErrInfo(cfgEntityName));
            }
        }
    }
}
