package kd.sit.sitbs.opplugin.web.accumulator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.accumulator.AccumulatorHelper;

/**
 * 累加器提交前的后台校验
 */
public class AccumulatorSubmitValidator extends AbstractValidator {
	/**
	 * Submit is stricter than save: it adds the non-empty member entry check to the shared check.
	 */
	@Override
	public void validate() {
		// 逐条单据执行校验
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			// 校验点 1：校验累加器「累加成员分录」字段，分录为空不允许提交
			DynamicObjectCollection accMemberEntry = data.getDynamicObjectCollection("entryentity");
			// The shared check below still runs after this failure, so one record can collect both
			// messages.
			if (accMemberEntry.size() <= 0) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("累加成员分录不为空才允许提交。", "AccumulatorSubmitValidator_0", "sit-sitbs-opplugin"));
			}
			// 通用校验
			String msg = AccumulatorHelper.commonValidate(data);
			if (!StringUtils.isEmpty(msg)) {
				this.addFatalErrorMessage(dataEntity, msg);
			}
		}
	}
}
