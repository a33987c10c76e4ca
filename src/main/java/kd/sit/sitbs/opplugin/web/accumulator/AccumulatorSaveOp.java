package kd.sit.sitbs.opplugin.web.accumulator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;

public class AccumulatorSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 加载必录字段
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("entryentity");
		fieldKeys.add("accmenstartdate");
		fieldKeys.add("accmemenddate");
		fieldKeys.add("taxitem");
		// accuniquecode is loaded so the blank check below sees any stored code and does not
		// overwrite it.
		fieldKeys.add("accuniquecode");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new AccumulatorSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		// 提前生成ID
		DynamicObject[] dataEntities = args.getDataEntities();
		List<DynamicObject> newObjList = Arrays.stream(dataEntities)
			.filter(obj -> StringUtils.isEmpty(obj.getString("id"))).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(newObjList)) {
			// Records whose id reads as empty get ids from one batch call, matched by position.
			// The unique code step below reads the id, so this must run first.
			long[] ids = ORM.create().genLongIds("sitbs_accumulator", newObjList.size());
			for (int i = 0; i < newObjList.size(); i++) {
				DynamicObject dataEntity = newObjList.get(i);
				long id = ids[i];
				dataEntity.set("id", id);
			}
		}
		// 自动生成唯一标识
		TaxCalItemUniCodeResolver uniCodeResolver = TaxCalItemUniCodeResolver.getResolverBy("AC");
		for (DynamicObject acc : dataEntities) {
			// An existing code is kept. Only blank codes are generated, from the id assigned
			// above.
			if (StringUtils.isEmpty(acc.getString("accuniquecode"))) {
				acc.set("accuniquecode", uniCodeResolver.uniCode(String.valueOf(acc.getLong("id"))));
			}
		}
	}
}
