/*
 * Holds the module's user-facing messages as Chinese default texts. Each text is resolved through
 * the resource manager under a key built from the constant name, then filled through MessageFormat
 * placeholders. Callers pick a constant and pass arguments; an argument that is itself one of
 * these constants is first turned into its own message, which lets one message embed another, such
 * as the country name.
 */
package kd.sit.sitbs.business.socinsurance.errinfo;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保基础设置的提示信息
 */
public enum SocInsuranceErrInfoEnum {
    COMMON_COUNTRY_CHINA("中国"),
    COMMON_REF_CAN_NOT_DEL("数据已被“{0}”引用，不允许删除。"),
    PERIOD_FREQUENCY_REPEAT("频度为年、半年、季度的期间类型，流水号只能为1或2。"),
    MUST_INPUT_END_DAY("频度为月的期间类型，期间结束日不能为空。"),
    PERIOD_TYPE_REPEAT("该国家/地区下已存在频度为“{0}”的期间类型，不允许重复创建。"),
    PERIOD_TYPE_WITHOUT_COUNTRY_PERMISSION("没有国家/地区“{0}”的数据权限。"),
    PERIOD_REF_CAN_NOT_DEL("存在被引用的社保期间信息，不允许删除。"),
    PERIOD_REF_CHANGED("期间数据引用状态发生变更，保存失败。"),
    PERIOD_DATE_MUST_INPUT("所属年月不能为空。"),
    PERIOD_START_DATE_AND_END_DATE_ALL_MUST_INPUT("期间开始日期和期间结束日期不能为空。"),
    PERIOD_START_AND_END_DATE_MUST_SAME("频度类型为月的期间，期间开始日期与期间结束日期应在同一月份。"),
    PERIOD_YEAR_AND_MONTH_ERROR("所属年月与期间结束日期所在年月不符，可能会出现错误数据。"),
    START_TIME_CAN_MUST_BEFORE_END_TIME("期间开始日期必须早于期间结束日期。"),
    PERIOD_NUMBER_REPEAT("期间类型“{0}”下已存在编码为“{1}”的期间。"),
    PERIOD_NAME_REPEAT("期间类型“{0}”下已存在名称为“{1}”的期间。"),
    INSURED_AREA_APP_COUNTRY_FAILED("参保地的国家/地区不是当前应用的国家/地区。"),
    INSURANCE_AREA_CAN_NOT_MODIFY_WHEN_IMPORT("导入时不允许修改参保地的国家/地区。"),
    INSURANCE_ITEM_APP_COUNTRY_FAILED("险种项目的国家/地区不是当前应用的国家/地区。"),
    INSURANCE_ATTR_IS_NULL("请填写必填项：{0}。"),
    INSURANCE_TYPE_APP_COUNTRY_FAILED("险种的国家/地区不是当前应用的国家/地区。"),
    INSURANCE_TYPE_CAN_NOT_MODIFY_WHEN_IMPORT("导入时不允许修改险种的编码、国家/地区。"),
    INSURANCE_TYPE_COUNTRY_CURRENCY_ERROR("国家/地区为中国时，币别只能为人民币。"),
    INSUR_TYPE_EXISTS_FOR_SAME_COUNTRY_AND_STD_CFG("险种“{0}”在同一国家/地区下已存在参保标准配置“{1}”。"),
    BASE_FETCH_ITEM_FOR_APP_COUNTRY_FAILED("取数项目的国家/地区不是当前应用的国家/地区。"),
    WELFARE_PAYER_APP_COUNTRY_FAILED("参保单位的国家/地区不是当前应用的国家/地区。"),
    BASE_CAL_RULE_FOR_COUNTRY_NOT_CHINA("基数计算规则的国家/地区只能为{0}。"),
    BASE_CAL_RULE_FOR_INSURANCE_ITEM_INVALID("第{0}行的险种项目不是当前国家/地区有效的缴费基数项目。"),
    BASE_CAL_RULE_FOR_INSURANCE_ITEM_REPETITIVE("第{0}行的险种项目重复。"),
    BASE_CAL_RULE_FOR_CAL_FORMULA_REPETITIVE("第{0}行的规则公式重复。"),
    BASE_CAL_RULE_FOR_CAL_FORMULA_NOT_EXISTS_VALID_VERSION("第{0}行的规则公式不存在当前生效的版本。"),
    BASE_CAL_RULE_FOR_CAL_FORMULA_CREATE_ORG_INVALID("第{0}行的规则公式不在创建组织可用的范围内。"),
    BASE_CAL_RULE_FOR_CAL_FORMULA_AND_ITEM_INCONSISTENT("第{0}行的规则公式的结果项目与险种项目不一致。"),
    BASE_CAL_RULE_FOR_NOT_EXISTS_CAL_FORMULA_VERSION("第{0}行的规则公式在生效日期尚未生效。");

    private static final String PROJECT = "sit-sitbs-business";

    private final String message;

    SocInsuranceErrInfoEnum(String message) {
        this.message = message;
    }

    /**
     * 提示信息，{0}、{1}... 依次替换为参数；参数本身是提示信息枚举时，替换为它的提示信息
     */
    public String getErrInfo(Object... args) {
        // The resource key is "SocInsuranceErrInfoEnum_" plus the constant name, so renaming a
        // constant changes its key and no longer finds texts stored under the old key.
        String text = ResManager.loadKDString(message, "SocInsuranceErrInfoEnum_" + name(), PROJECT);
        // Without arguments the text is returned unformatted, so placeholders and quotes stay
        // exactly as written.
        if (args == null || args.length == 0) {
            return text;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Nested constants are resolved with no arguments, so a nested message that has its
            // own placeholders keeps them unfilled; passing COMMON_COUNTRY_CHINA to
            // BASE_CAL_RULE_FOR_COUNTRY_NOT_CHINA fills {0} with the country text.
            values[i] = args[i] instanceof SocInsuranceErrInfoEnum ? ((SocInsuranceErrInfoEnum) args[i]).getErrInfo() : args[i];
        }
        // MessageFormat treats a single ASCII quote as an escape that would hide later
        // placeholders, and it renders a numeric argument such as 1000 with grouping, as "1,000".
        return MessageFormat.format(text, values);
    }
}
