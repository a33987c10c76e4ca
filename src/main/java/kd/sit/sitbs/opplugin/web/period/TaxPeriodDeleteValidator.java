/*
 * Rejects deletion of tax period records that are still referenced. The validator keys the batch
 * by id and resolves the base-data entity type through TaxPeriodHelper. It then asks the same
 * helper for reference results on all ids in one call, and adds one fatal error to each record
 * whose id appears in the result.
 */
package kd.sit.sitbs.opplugin.web.period;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.taxperiod.TaxPeriodHelper;

public class TaxPeriodDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Collectors.toMap throws IllegalStateException if two entities share an id. The next step
        // reads index 0, so the batch must hold at least one entity.
        Map<Object, ExtendedDataEntity> dataEntityMap = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(data -> data.getDataEntity().get("id"), data -> data));
        BasedataEntityType basedataEntityType = TaxPeriodHelper.getBaseDataEntityType("sitbs_taxperiod",
                dataEntities[0].getDataEntity().getString("id"));
        Map<Object, BaseDataCheckRefrenceResult> checkResult = TaxPeriodHelper
                .baseDataCheckReference(basedataEntityType, dataEntityMap.keySet().toArray(new Object[0]));
        for (Map.Entry<Object, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            if (checkResult.containsKey(entry.getKey())) {
                showErrorMsg(entry.getValue());
            }
        }
    }


    protected void showErrorMsg(ExtendedDataEntity dataEntity) {
        this.addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("存在被引用的个税期间信息，不允许删除。", "TaxPeriodDeleteValidator_1", "sit-sitbs-opplugin"));
    }

    protected String getPeriodTypeEntityName() {
         return "sitbs_taxperiod";
    }
}
