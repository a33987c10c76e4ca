/*
 * Runs the tax-item save in three stages. Before the transaction,
 * beforeExecuteOperationTransaction reloads the stored copy of each existing item and copies
 * locked fields back onto the entity, based on whether the country changed and on the stored
 * status and enable values. Inside the transaction, setFieldDyObj fills the currency of
 * amount-type items from the country's app configuration. On return, onReturnOperation rewrites
 * the framework's group-unique error for name and caltaxtype into a message about duplicate names
 * within one purpose.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.multiview.AppCountryCacheService;

/**
 * description: 个税项目库保存操作插件
 */
public class TaxItemLibrarySaveOp extends AbstractOperationServicePlugIn {

	/**
	 * 查询已存储数据的字段列表
	 */
	private static final String FIELDS =
			"id,number,status,enable,name,index,countrytype,country,taxitemtype,caltaxtype,ctrlstrategy,"
					+ "bred,brled,description,datatype,datalength,currency,dataprecision,dataround,"
					+ "incomeitem,taxcategories";

	/**
	 * 已审核且未使用时个税项目库不允许修改字段列表
	 */
	private static final String[] SAVE_UNUSING_NOT_ALLOWED_EDITED_FIELDS =
			new String[] {"id", "countrytype", "country", "ctrlstrategy", "currency"};

	/**
	 * 已审核且使用中时个税项目库不允许修改字段列表
	 */
	private static final String[] SAVE_USING_NOT_ALLOWED_EDITED_FIELDS =
			new String[] {"id", "number", "countrytype", "country", "ctrlstrategy", "datatype", "datalength",
					"currency", "dataprecision", "dataround"};

	/**
	 * 国家或地区变更时恢复为原值的字段列表
	 */
	private static final String[] COUNTRY_RELATED_FIELDS =
		new String[] {"taxitemtype", "taxcategories", "caltaxtype", "incomeitem"};

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs ex) {
		List<String> fieldKeys = ex.getFieldKeys();
		fieldKeys.add("number");
		fieldKeys.add("name");
		fieldKeys.add("datatype");
		fieldKeys.add("dataprecision");
		fieldKeys.add("dataround");
		fieldKeys.add("datalength");
		fieldKeys.add("currency");
		fieldKeys.add("country");
		fieldKeys.add("countrytype");
		fieldKeys.add("caltaxtype");
		fieldKeys.add("bred");
		fieldKeys.add("brled");
		fieldKeys.add("taxcategories");
		fieldKeys.add("incomeitem");
		fieldKeys.add("splitalgo");
		// Dotted keys load a property of the referenced taxitemtype and taxcategories records
		// along with the entity.
		fieldKeys.add("taxitemtype.country");
		fieldKeys.add("taxcategories.countrytype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs ex) {
		ex.addValidator(new TaxItemSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs ex) {
		super.beforeExecuteOperationTransaction(ex);
		// 当国家类型修改时，重新查询关联项并回填
		DynamicObject[] dynamicObjects = ex.getDataEntities();
		// Only ids of saved items are collected: new items (id 0) have no stored copy to restore
		// from, and an empty set skips the query.
		Set<Long> ids = new HashSet<>();
		for (DynamicObject dynamicObject : dynamicObjects) {
			long id = dynamicObject.getLong("id");
			if (id != 0) {
				ids.add(id);
			}
		}
		if (!ids.isEmpty()) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxitem");
			QFilter filter = new QFilter("id", "in", ids);
			// A single query fetches the stored copies of all items in the batch, and they are
			// keyed by id below so each entity finds its own.
			DynamicObject[] dataStorageColl = helper.query(FIELDS, new QFilter[] {filter});
			Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
			for (DynamicObject dataStorage : dataStorageColl) {
				long id = dataStorage.getLong("id");
				dataStorageMap.put(id, dataStorage);
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				long id = dynamicObject.getLong("id");
				// An id that is not found in storage leaves the entity unchanged.
				if (id == 0 || dataStorageMap.get(id) == null) {
					continue;
				}
				DynamicObject dataStorage = dataStorageMap.get(id);
				String status = dataStorage.getString("status");
				String enable = dataStorage.getString("enable");

				String newCountryType = dynamicObject.getString("countrytype");
				String oldCountryType = dataStorage.getString("countrytype");
				long newCountryId = dynamicObject.getLong("country.id");
				long oldCountryId = dataStorage.getLong("country.id");

				// If the country type or the country changed, the country-dependent fields go back
				// to their stored values, so the item keeps its old tax item type, categories,
				// calculation type and income item.
				if (!newCountryType.equals(oldCountryType) || newCountryId != oldCountryId) {
					for (String field : COUNTRY_RELATED_FIELDS) {
						dynamicObject.set(field, dataStorage.get(field));
					}
				}

				// The locked list depends on stored status "A" with enable "2" or "1", which the
				// constants' comments describe as audited and unused, and audited and in use. The
				// in-use list also locks number, data type, length, precision and rounding. Any
				// other status or enable value locks nothing.
				if ("A".equals(status) && "2".equals(enable)) {
					for (String field : SAVE_UNUSING_NOT_ALLOWED_EDITED_FIELDS) {
						dynamicObject.set(field, dataStorage.get(field));
					}
				} else if ("A".equals(status) && "1".equals(enable)) {
					for (String field : SAVE_USING_NOT_ALLOWED_EDITED_FIELDS) {
						dynamicObject.set(field, dataStorage.get(field));
					}
				}
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs ex) {
		DynamicObject[] dataEntities = ex.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// The framework calls this after beforeExecuteOperationTransaction, so a currency set
			// here replaces one restored there.
			setFieldDyObj(dataEntity);
		}
	}

	/**
	 * 币别字段赋值
	 */
	private void setFieldDyObj(DynamicObject dataEntity) {
		String countryType = dataEntity.getString("countrytype");
		String countryNum = dataEntity.getString("country.number");
		long dataTypeId = dataEntity.getLong("datatype.id");
		// Only items with country type "1", a country number and the amount data type get a
		// currency; every other item keeps the currency it has.
		if (!HRStringUtils.equals("1", countryType) || HRStringUtils.isEmpty(countryNum)
				|| SitDataTypeEnum.AMOUNT.getId() != dataTypeId) {
			return;
		}
		// The currency id comes from the app-country relation cache for this country number.
		String currencyId = AppCountryCacheService.getInstance()
				.getCurrency(countryNum, "sitbs_appcountryrel");
		DynamicObject dynamicObject = generateEmptyDyObj("bd_currency", currencyId);
		dataEntity.set("currency", dynamicObject);
	}

	private DynamicObject generateEmptyDyObj(String pageNumber, String pkId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
		DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
		// Only the primary key is set on an empty currency object, so the reference points at that
		// currency while the object's other fields stay empty.
		dynamicObject.set("id", pkId);
		return dynamicObject;
	}

	@Override
	public void onReturnOperation(ReturnOperationArgs ex) {
		OperationResult operationResult = ex.getOperationResult();
		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		for (ValidateResult validateError : validateErrors) {
			// Only the framework's group-unique results are rewritten, and only when their field
			// group contains both caltaxtype and name.
			if (validateError instanceof GroupFieldsUniqueValidateResult) {
				GroupFieldsUniqueValidateResult result = (GroupFieldsUniqueValidateResult) validateError;
				List<String> fieldKeys = result.getFieldKeys();
				if (fieldKeys.contains("caltaxtype") && fieldKeys.contains("name")) {
					List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
					for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
						String oldMessage = operateErrorInfo.getMessage();
						// The separator is itself a localized string, so the split follows the
						// language in use.
						String separator = ResManager.loadKDString("：", "TaxItemLibrarySaveOp_1",
								"sit-sitbs-opplugin");
						if (oldMessage.contains(separator)) {
							// The text before the first separator is kept as a prefix, so a
							// message "X：..." becomes "X：在同一用途下..."; a message without the
							// separator gets the plain text instead.
							String[] split = oldMessage.split(separator);
							operateErrorInfo.setMessage(
									ResManager.loadKDString("{0}：在同一用途下，个税项目的名称不允许重复。",
											"TaxItemLibrarySaveOp_0", "sit-sitbs-opplugin", split[0]));
						} else {
							operateErrorInfo.setMessage(ResManager.loadKDString("在同一用途下，个税项目的名称不允许重复。",
									"TaxItemLibrarySaveOp_2", "sit-sitbs-opplugin"));
						}

					}
				}
			}
		}
	}
}
