/*
 * Validates tax item records on save and submit, adding errors for bad combinations of country,
 * purpose, split algorithm, income item, tax categories and data type. It also clears fields that
 * do not apply to the chosen data type or country. validate() first loads the tax categories that
 * already have an income item, then runs a fixed sequence of checks on each entity; a failed
 * country check skips all the later checks and field clearing for that entity. Two instance fields
 * carry state across the entities of a batch: a per-country cache of snapshot-referenced tax item
 * ids, and the tax categories already claimed by an income item in this batch.
 */
package kd.sit.sitbs.opplugin.web.taxitemlibrary;

import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbs.business.multiview.GetAppInfoService;
import kd.sit.sitbs.business.service.FuncDefineHelper;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.taxitemlibrary.TaxItemHelper;
import kd.sit.sitbs.business.taxitemlibrary.TaxLibraryHelper;
import kd.sit.sitbs.common.enums.TaxItemTypeEnums;
import kd.sit.sitbs.common.taxitemlibrary.TaxItemLibraryConstants;
import kd.sit.sitbs.common.utils.StringCheckUtils;

/**
 * Neither instance collection is ever cleared, so its contents last as long as the validator
 * instance.
 */
public class TaxItemSaveValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(TaxItemSaveValidator.class);
	/**
	 * Compared with the string form of datalength, so a text item whose length reads exactly "0"
	 * is treated like a missing length.
	 */
	private static final String DATALENGTH_ZERO = "0";

	private static final String MAX_DATALENGTH = "13";

	/**
	 * Maps a country id to the ids of tax items that that country's app references in tax task
	 * snapshots; checkReferredByTaxTaskSnapShot fills it lazily, one query per country.
	 */
	private final Map<Long, Set<Long>> taxItemIdsInSnapShotMap = new HashMap<>(16);
	// 本批次中已设置所得项目的个税种类ID，每个个税种类只能有一个所得项目
	private final Set<Long> sameTaxcategoryAndIncomeitem = new HashSet<>(16);


	@Override
	public void validate() {

		// Any operation other than save or submit passes without checks.
		String operateKey = getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// Unsaved records have id 0, so several new records collapse into one entry of this
			// set.
			Set<Long> taxItemIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
					.map(dy -> dy.getLong("id")).collect(Collectors.toSet());

			//所有的已设置所得项目的个税科目集合
			Set<Long> taxCategoryIdSet = TaxItemHelper.getAllTaxCategoryMapHasIncomeItem(taxItemIds);

			for (ExtendedDataEntity dataEntity : dataEntities) {

				// On submit every check runs. On save the snapshot check runs first; when it fails
				// it has already added its error, and the rest is skipped, so a referenced item
				// reports only that error.
				if (!"save".equals(operateKey) || checkReferredByTaxTaskSnapShot(dataEntity)) {
					checkNumberAndName(dataEntity);
					String countryType = dataEntity.getDataEntity().getString("countrytype");
					DynamicObject country = dataEntity.getDataEntity().getDynamicObject("country");
					String incomeItem = dataEntity.getDataEntity().getString("incomeitem");
					DynamicObject splitAlgo = dataEntity.getDataEntity().getDynamicObject("splitalgo");
					DynamicObject taxItemType = dataEntity.getDataEntity().getDynamicObject("taxitemtype");
					DynamicObject calTaxType = dataEntity.getDataEntity().getDynamicObject("caltaxtype");
					long countryId = dataEntity.getDataEntity().getLong("country.id");
					// validateCountryItem adds at most one error and returns true. The continue
					// then skips the category checks, the deduction check and the field clearing
					// in checkAndDealData.
					if (validateCountryItem(dataEntity, countryType, country, incomeItem, splitAlgo, taxItemType, calTaxType, countryId)) {
						continue;
					}
					// 检查所得项目填“是”时，不能对应两个及以上的个税科目，每个个税科目只能有一个所得项目的设置
					DynamicObjectCollection taxCategories = dataEntity.getDataEntity().getDynamicObjectCollection("taxcategories");
					// With income item "yes", exactly one category is allowed. Its id is checked
					// first against categories that already have an income item, then against
					// those claimed earlier in this batch. For example, if two entities in the
					// batch name category 5, the first adds 5 to the set and the second is
					// rejected.
					if (YesOrNoEnum.isYes(incomeItem) && !CollectionUtils.isEmpty(taxCategories)) {
						if (!CollectionUtils.isEmpty(taxCategories) && taxCategories.size() > 1) {
							addErrorMessage(dataEntity, ResManager.loadKDString("所得项目填“是”时，只能对应一个个税种类。",
									"TaxItemSaveValidator_22", "sit-sitbs-opplugin"));
							continue;
						}

						long taxCategoryId = taxCategories.get(0).getLong("fbasedataid.id");
						if (taxCategoryIdSet.contains(taxCategoryId)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("所填个税种类已有所得项目。",
									"TaxItemSaveValidator_23", "sit-sitbs-opplugin"));
							continue;
						} else if (this.sameTaxcategoryAndIncomeitem.contains(taxCategoryId)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("每个个税种类只能有一个所得项目。",
									"TaxItemSaveValidator_24", "sit-sitbs-opplugin"));
							continue;
						} else {
							this.sameTaxcategoryAndIncomeitem.add(taxCategoryId);
						}
					}

					// Each category must match the item. A generic category ("0") requires a
					// generic item, and its country id must equal the item's. The break stops at
					// the first mismatch, so this loop adds at most one error.
					for (DynamicObject multiBaseDataDy : taxCategories) {

						DynamicObject taxCategory = multiBaseDataDy.getDynamicObject("fbasedataid");
						String countryTypeFromCategory = taxCategory.getString("countrytype");
						//个税科目中有通用时，个税项目中的国家/地区也只能为通用
						if (!"0".equals(countryType) && "0".equals(countryTypeFromCategory)) {
							addErrorMessage(dataEntity, ResManager.loadKDString("个税种类中有通用的种类，但是个税项目的国家/地区不为通用。",
									"TaxItemSaveValidator_25", "sit-sitbs-opplugin"));
							break;
						}
						long countryIdFromTaxCategory = taxCategory.getLong("country.id");
						if (countryIdFromTaxCategory != countryId) {
							addErrorMessage(dataEntity, ResManager.loadKDString("个税种类中有和个税项目的国家/地区不匹配的类型。",
									"TaxItemSaveValidator_26", "sit-sitbs-opplugin"));
							break;
						}
					}
					// These checks run only after the country and category checks have passed.
					checkTaxItemTypeIsSpecialAdditionalDeduction(dataEntity);
					checkAndDealData(dataEntity);
				}
			}
		}
	}

	/**
	 * Checks run in order, and the first failure adds its error and returns true. Country type "1"
	 * means a specified country and "0" means generic, as the messages state. The purpose, split
	 * algorithm and income item requirements apply only when the country id equals the China
	 * constant.
	 */
	private boolean validateCountryItem(ExtendedDataEntity dataEntity, String countryType, DynamicObject country, String incomeItem, DynamicObject splitAlgo, DynamicObject taxItemType, DynamicObject calTaxType, long countryId) {
		if ("1".equals(countryType) && Objects.isNull(country)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为指定时，必须指定国家/地区。",
					"TaxItemSaveValidator_15", "sit-sitbs-opplugin"));
			return true;
		}
		if ("0".equals(countryType) && Objects.nonNull(country)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为通用时，无需指定国家/地区。",
					"TaxItemSaveValidator_16", "sit-sitbs-opplugin"));
			return true;
		}
		// When an item type is set, its country id must equal the item's own country id.
		if (Objects.nonNull(taxItemType)) {
			long countryIdFromType = taxItemType.getLong("country.id");
			if (countryId != countryIdFromType) {
				addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区和个税项目类别不匹配。",
						"TaxItemSaveValidator_17", "sit-sitbs-opplugin"));
				return true;
			}
		}
		if ("0".equals(countryType) && Objects.nonNull(calTaxType)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为通用，不能导入用途字段的值。",
					"TaxItemSaveValidator_18", "sit-sitbs-opplugin"));
			return true;
		}
		// Purpose and split algorithm are required only for China.
		if ("1".equals(countryType) && SInsuranceConstants.COUNTRY_ID_CHINA == countryId
				&& Objects.isNull(calTaxType)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区为中国，用途字段必填。",
					"TaxItemSaveValidator_19", "sit-sitbs-opplugin"));
			return true;
		}
		if ("1".equals(countryType) && SInsuranceConstants.COUNTRY_ID_CHINA == countryId
				&& Objects.isNull(splitAlgo)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区为中国，拆分算法字段必填。",
					"TaxItemSaveValidator_20", "sit-sitbs-opplugin"));
			return true;
		}
		// A RETURN purpose needs an income item, and both null and the empty string count as
		// missing.
		if ("1".equals(countryType) && SInsuranceConstants.COUNTRY_ID_CHINA == countryId
				&& Objects.nonNull(calTaxType) && (CalTaxTypeEnum.RETURN.getId() == calTaxType.getLong("id"))
				&& Strings.isNullOrEmpty(incomeItem)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区为中国，用途为税局返回时，所得项目必填。",
					"TaxItemSaveValidator_21", "sit-sitbs-opplugin"));
			return true;
		}
		return false;
	}

	/**
	 * Returns false only for an existing item (non-zero id) found in the snapshot references of
	 * its country's app. A missing country or app info lets the item pass. When app info is
	 * missing nothing is cached, so the lookup repeats for later entities of that country.
	 */
	private boolean checkReferredByTaxTaskSnapShot(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		long id = dynamicObject.getLong("id");
		DynamicObject country = dynamicObject.getDynamicObject("country");
		if (country == null) {
			return true;
		}
		long countryId = country.getLong("id");
		// 按国家/地区缓存被个税任务快照引用的个税项目
		if (!taxItemIdsInSnapShotMap.containsKey(countryId)) {
			DynamicObject appInfo = GetAppInfoService.getInstance().queryAppInfoByCountryId(countryId);
			if (appInfo == null) {
				return true;
			}
			String appId = appInfo.getString("app.number");
			Set<Long> taxItemsInTaxTaskSnapShot = TaxItemHelper.getAllTaxItemsReferredInTaxTaskSnapShot(appId);
			taxItemIdsInSnapShotMap.put(countryId, taxItemsInTaxTaskSnapShot);
		}

		// 如果是编辑个税项目，检查个税项目是否已经在个税任务快照中
		// 如果已经在快照中，不能进行修改
		// 新增时ID为0，不需要检查
		if (id != 0 && taxItemIdsInSnapShotMap.get(countryId).contains(id)) {
			String msg = ResManager.loadKDString("个税项目已经被个税任务快照引用，无法修改。",
					"TaxItemSaveValidator_9", "sit-sitbs-opplugin");
			addErrorMessage(dataEntity, msg);
			return false;
		}
		return true;
	}

	/**
	 * The datatype field must be set, because its id is read directly. Text needs a non-zero
	 * length, and its precision and rounding are cleared. Number needs precision and rounding,
	 * while amount needs only rounding and has its precision cleared. Integer, date and boolean
	 * lose precision and rounding, and date and boolean also lose their length. Later calls clear
	 * length and currency and apply country-based clearing.
	 */
	private void checkAndDealData(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		DynamicObject dataTypeData = dynamicObject.getDynamicObject("datatype");
		long dataTypeId = dataTypeData.getLong("id");
		DynamicObject dataPrecisionData = dynamicObject.getDynamicObject("dataprecision");
		DynamicObject dataRoundData = dynamicObject.getDynamicObject("dataround");
		String dataLength = dynamicObject.getString("datalength");
		if (SitDataTypeEnum.TEXT.getId() == dataTypeId) {
			if (dataLength == null || DATALENGTH_ZERO.equals(dataLength)) {
				String name = ResManager.loadKDString("文本", "TaxItemSaveValidator_2",
						"sit-sitbs-opplugin");
				String msg = MessageFormat.format(
						ResManager.loadKDString("数据类型为{0}时，数据长度不能为空且不能为0。",
								"TaxItemSaveValidator_3", "sit-sitbs-opplugin"),
						name);
				addErrorMessage(dataEntity, msg);
			}
			// Errors do not stop the clearing, so the fields are reset even when the length check
			// fails.
			dynamicObject.set("dataprecision", null);
			dynamicObject.set("dataround", null);
		} else if (SitDataTypeEnum.NUMBER.getId() == dataTypeId || SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {
			String name = SitDataTypeEnum.NUMBER.getId() == dataTypeId
					? ResManager.loadKDString("数值", "TaxItemSaveValidator_4",
							"sit-sitbs-opplugin")
					: ResManager.loadKDString("金额", "TaxItemSaveValidator_5",
							"sit-sitbs-opplugin");
			// An amount never needs a precision, because the next step clears it.
			if (dataPrecisionData == null && SitDataTypeEnum.AMOUNT.getId() != dataTypeId) { // 金额类型不需要输入数据精度
				String msg = MessageFormat.format(
						ResManager.loadKDString("数据类型为{0}时，数据精度不能为空。",
								"TaxItemSaveValidator_6", "sit-sitbs-opplugin"),
						name);
				addErrorMessage(dataEntity, msg);
			}
			if (SitDataTypeEnum.AMOUNT.getId() == dataTypeId) {
				dynamicObject.set("dataprecision", null);
			}
			if (dataRoundData == null) {
				String msg = MessageFormat.format(
						ResManager.loadKDString("数据类型为{0}时，精度尾差处理不能为空。",
								"TaxItemSaveValidator_7", "sit-sitbs-opplugin"),
						name);
				addErrorMessage(dataEntity, msg);
			}
		} else if (SitDataTypeEnum.INTEGER.getId() == dataTypeId || SitDataTypeEnum.DATE.getId() == dataTypeId
				|| SitDataTypeEnum.BOOLEAN.getId() == dataTypeId) {
			if (SitDataTypeEnum.INTEGER.getId() != dataTypeId) {
				dynamicObject.set("datalength", null);
			}
			dynamicObject.set("dataprecision", null);
			dynamicObject.set("dataround", null);
		}
		// For number, amount and integer types the length is cleared here, so after this call a
		// length survives only for text and for types no branch covers.
		checkDataTypeLength(dataEntity, dataLength, dataTypeId);
		checkCurrency(dataEntity, dataTypeId);

		// checkCalTaxType runs first, so a purpose cleared for a non-China country is already null
		// when checkIncomeItemAndSplitAlgo reads it.
		checkCalTaxType(dataEntity);
		checkIncomeItemAndSplitAlgo(dataEntity);
	}

	/**
	 * Compares the country id as a string with the literal that the comments treat as China. A
	 * missing country gives null, which never matches, so the income item and split algorithm are
	 * both cleared. For example, country null with income item "1" leaves income item null.
	 */
	private void checkIncomeItemAndSplitAlgo(ExtendedDataEntity dataEntity) {

		DynamicObject dynamicObject = dataEntity.getDataEntity();
		DynamicObject countryDy = dynamicObject.getDynamicObject("country");
		String countryId = (null == countryDy) ? null : countryDy.getString("id");
		DynamicObject calTaxTypeDy = dynamicObject.getDynamicObject("caltaxtype");
		// A missing purpose maps to 0, which the SUBMIT comparison below treats like any other
		// non-submit purpose.
		long calTaxTypeId = (null == calTaxTypeDy) ? 0 : calTaxTypeDy.getLong("id");

		// 国家/地区不为“中国”或用途为申报时，清空所得项目
		String incomeItem = dynamicObject.getString("incomeitem");
		// The income item is cleared for any other country, or when the purpose is SUBMIT, even
		// for China.
		if ((!"1000001".equals(countryId)
				|| (CalTaxTypeEnum.SUBMIT.getId() == calTaxTypeId)) && null != incomeItem) {
			dynamicObject.set("incomeitem", null);
		}

		// 当国家/地区不为“中国”时，清空拆分算法
		DynamicObject splitAlgoDy = dynamicObject.getDynamicObject("splitalgo");
		if (null != splitAlgoDy && !"1000001".equals(countryId)) {
			dynamicObject.set("splitalgo", null);
		}
	}

	/**
	 * Runs only when a country is set; with no country the purpose is left as entered.
	 */
	private void checkCalTaxType(ExtendedDataEntity dataEntity) {

		DynamicObject dynamicObject = dataEntity.getDataEntity();
		DynamicObject countryDy = dynamicObject.getDynamicObject("country");
		DynamicObject calTaxTypeDy = dynamicObject.getDynamicObject("caltaxtype");
		if (null != countryDy) {

			String countryId = countryDy.getString("id");
			// 当国家/地区不为“中国”时，清空用途
			if (null != calTaxTypeDy && !"1000001".equals(countryId)) {
				dynamicObject.set("caltaxtype", null);
			}
		}
	}

	/**
	 * The length is cleared for number, amount and integer, whatever value was entered.
	 */
	private void checkDataTypeLength(ExtendedDataEntity dataEntity, String dataLength, long dataTypeId) {
		if (SitDataTypeEnum.NUMBER.getId() == dataTypeId || SitDataTypeEnum.AMOUNT.getId() == dataTypeId
				|| SitDataTypeEnum.INTEGER.getId() == dataTypeId) {
			dataEntity.getDataEntity().set("datalength", null);
		}

	}

	/**
	 * A currency is kept only for the amount type and cleared for every other type.
	 */
	private void checkCurrency(ExtendedDataEntity dataEntity, long dataTypeId) {
		if (SitDataTypeEnum.AMOUNT.getId() != dataTypeId) {
			dataEntity.getDataEntity().set("currency", null);
		}
	}

	/**
	 * The name and number checks are independent, so one entity can get both errors.
	 */
	private void checkNumberAndName(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		String name = dynamicObject.getString("name");
		String number = dynamicObject.getString("number");
		if (StringCheckUtils.isContainSpecialChar(name) || StringCheckUtils.isStartWithNumber(name)
				|| FuncDefineHelper.checkNameContainConditionName(name)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符、空格、公式判断条件名称，并且不能以数字开头。",
					"TaxItemSaveValidator_0", "sit-sitbs-opplugin"));
		}
		if (StringCheckUtils.isContainJavaVariableForbidChar(number)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含特殊字符、空格。",
					"TaxItemSaveValidator_1", "sit-sitbs-opplugin"));
		}
	}

	/**
	 * Applies only when the item type is special additional deduction. Every violated rule appends
	 * its own phrase to one message, so the user sees all problems at once. The split algorithm,
	 * data type and rounding are checked only when filled in, and an empty one passes. The
	 * category rule is delegated to TaxLibraryHelper.validateTaxCategory.
	 */
	private void checkTaxItemTypeIsSpecialAdditionalDeduction(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		DynamicObject taxItemType = dynamicObject.getDynamicObject("taxitemtype");
		if (!HRObjectUtils.isEmpty(taxItemType)) {
			long taxItemTypeId = taxItemType.getLong("id");
			if (TaxItemTypeEnums.SPECIAL_ADDITIONAL_DEDUCTION.getId() == taxItemTypeId) {
				StringBuilder errMsg = new StringBuilder();
				boolean pass = true;
				errMsg.append(ResManager.loadKDString("“个税项目类别”为“专项附加扣除”的个税项目：",
						"TaxItemSaveValidator_10", "sit-sitbs-opplugin"));
				DynamicObject splitAlgo = dynamicObject.getDynamicObject("splitalgo");
				if (!HRObjectUtils.isEmpty(splitAlgo)
						&& TaxItemLibraryConstants.NONESPLIT_ID.longValue() != splitAlgo.getLong("id")) {
					errMsg.append(ResManager.loadKDString("拆分算法必须为“不拆分”；", "TaxItemSaveValidator_11",
							"sit-sitbs-opplugin"));
					pass = false;
				}
				DynamicObject dataType = dynamicObject.getDynamicObject("datatype");
				if (!HRObjectUtils.isEmpty(dataType)
						&& SitDataTypeEnum.AMOUNT.getId() != dataType.getLong("id")) {
					errMsg.append(ResManager.loadKDString("数据类型必须为“金额”；", "TaxItemSaveValidator_12",
							"sit-sitbs-opplugin"));
					pass = false;
				}
				DynamicObject dataRound = dynamicObject.getDynamicObject("dataround");
				if (!HRObjectUtils.isEmpty(dataRound)
						&& DataRoundEnum.ROUNDING.getId() != dataRound.getLong("id")) {
					errMsg.append(ResManager.loadKDString("精度尾差处理必须为“四舍五入”；", "TaxItemSaveValidator_13",
							"sit-sitbs-opplugin"));
					pass = false;
				}
				DynamicObjectCollection taxCategories = dynamicObject
						.getDynamicObjectCollection("taxcategories");
				if (!TaxLibraryHelper.validateTaxCategory(taxCategories)) {
					errMsg.append(ResManager.loadKDString("个税种类必须是“正常工资薪金所得”；", "TaxItemSaveValidator_14",
							"sit-sitbs-opplugin"));
					pass = false;
				}
				// A single combined error is added only if at least one rule failed; otherwise the
				// prefix text is discarded.
				if (!pass) {
					addErrorMessage(dataEntity, errMsg.toString());
				}
			}
		}
	}
}
