/*
 * Hooks the tax-item enable operation: it loads number and name, which TaxItemEnableValidator
 * compares against items already enabled, and registers that validator.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * description: 个税项目库启用额外重复校验
 */
public class TaxItemEnableOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs ex) {
		List<String> fieldKeys = ex.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("name");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs ex) {
		ex.addValidator(new TaxItemEnableValidator());
	}

}
