/*
 * Stand-in for the sit platform layer's frequencies of a social-insurance period type.
 */
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum FrequencyEnum {
    YEAR("年"), HALF_YEAR("半年"), SEASON("季度"), MONTH("月");

    private final MultiLangEnumBridge i18nName;

    FrequencyEnum(String name) {
        this.i18nName = new MultiLangEnumBridge(name, "FrequencyEnum_" + name(), "sit-sitbp-common");
    }

    public MultiLangEnumBridge getI18nName() {
        return i18nName;
    }
}
