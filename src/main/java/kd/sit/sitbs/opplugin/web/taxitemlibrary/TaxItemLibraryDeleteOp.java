/*
 * Hooks the tax-item delete operation: it loads the country field, which TaxItemDeleteValidator
 * needs to find the country's app and its snapshot-referenced items, and registers that validator.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * description: 个税项目库添加删除校验操作插件
 */
public class TaxItemLibraryDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs ex) {
		List<String> fieldKeys = ex.getFieldKeys();
		fieldKeys.add("country");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs ex) {
		ex.addValidator(new TaxItemDeleteValidator());
	}

}
