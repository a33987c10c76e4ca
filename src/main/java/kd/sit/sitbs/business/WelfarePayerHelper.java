/*
 * Reads one application-level parameter stored on the root organization and turns whatever the
 * parameter service returns into a plain boolean, so callers get a yes/no on whether an insured
 * payer must be tied to a legal entity. The class has no state and cannot be instantiated.
 */
package kd.sit.sitbs.business;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 参保单位帮助类
 */
public class WelfarePayerHelper {

    /**
     * 应用：社保基础设置
     */
    private static final String APP_ID = "sitbs";

    /**
     * 参数视图：组织视图
     */
    private static final String VIEW_TYPE = "15";

    /**
     * 根组织（应用级参数设置在根组织上）
     */
    private static final long ROOT_ORG_ID = 100000L;

    /**
     * 应用参数：参保单位是否关联法律实体
     */
    private static final String PARAM_IS_REL_LAWENTITY = "isrellawentity";

    private WelfarePayerHelper() {
    }

    /**
     * 参保单位是否必须关联法律实体：读取应用参数，未设置时为否
     *
     * @return true 必须填写法律实体；false 不要求
     */
    public static boolean getIsRelLawentity() {
        // The lookup combines the app, the view type, the root organization and the parameter
        // name; a null result is treated as not required.
        Object value = SystemParamServiceHelper.getAppParameter(APP_ID, VIEW_TYPE, ROOT_ORG_ID, PARAM_IS_REL_LAWENTITY);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are compared as trimmed text: "1" or "true" in any case gives true,
        // so " TRUE " is true while "0", "yes" or "" give false.
        String text = String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
