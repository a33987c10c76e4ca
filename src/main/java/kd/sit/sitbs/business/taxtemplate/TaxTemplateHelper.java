/*
 * Joins five scope fields with | into one key, and valueKey turns references into their ids so
 * that form rows and queried rows give the same text.
 */
package kd.sit.sitbs.business.taxtemplate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 个税导入导出方案帮助类
 */
public class TaxTemplateHelper {

    private static final String KEY_DELIMITER = "|";

    private TaxTemplateHelper() {
    }

    /**
     * 方案适用场景的分组键：方案类型、场景类型、场景、个税组、个税类别。
     * 基础资料字段取其id，未填写的字段为空串，所以界面上的数据与库中查询的数据得到相同的键。
     */
    public static String fetchGroupKey(DynamicObject template) {
        return String.join(KEY_DELIMITER,
                valueKey(template.get("templatetype")),
                valueKey(template.get("scenetype")),
                valueKey(template.get("scene")),
                String.valueOf(template.getLong("taxgroup.id")),
                String.valueOf(template.getLong("taxcategory.id")));
    }

    /**
     * Example: templatetype 1, scenetype 2, a scene reference with id 8, tax group 5 and tax
     * category 6 give 1|2|8|5|6.
     */
    private static String valueKey(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return value == null ? "" : value.toString();
    }
}
