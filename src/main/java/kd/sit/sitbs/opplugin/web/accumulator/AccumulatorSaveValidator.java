package kd.sit.sitbs.opplugin.web.accumulator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sit.sitbs.business.accumulator.AccumulatorHelper;

/**
 * 累加器保存前的后台校验
 */
public class AccumulatorSaveValidator extends AbstractValidator {
	/**
	 * Each record is checked on its own. A non-empty message from the shared check fails only that
	 * record.
	 */
	@Override
	public void validate() {
		// 逐条单据执行校验
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			// 通用校验
			String msg = AccumulatorHelper.commonValidate(data);
			if (!StringUtils.isEmpty(msg)) {
				this.addFatalErrorMessage(dataEntity, msg);
			}
		}
	}
}
