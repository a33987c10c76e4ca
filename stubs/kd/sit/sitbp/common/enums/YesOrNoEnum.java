/*
 * Stand-in for the sit platform layer's yes/no codes.
 */
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static boolean isYes(String code) {
        return YES.code.equals(code);
    }
}
