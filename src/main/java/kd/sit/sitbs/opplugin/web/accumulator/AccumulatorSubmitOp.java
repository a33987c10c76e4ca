package kd.sit.sitbs.opplugin.web.accumulator;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 累加器提交操作实现类
 */
public class AccumulatorSubmitOp extends AbstractOperationServicePlugIn {
	/**
	 * These are the same fields as save, minus accuniquecode, because submit generates no unique
	 * code.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 加载必录字段
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("entryentity");
		fieldKeys.add("accmenstartdate");
		fieldKeys.add("accmemenddate");
		fieldKeys.add("taxitem");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AccumulatorSubmitValidator());
	}

}
