/*
 * Stand-in for the sit platform layer's multi-language punctuation.
 */
package kd.sit.sitbp.business.util;

public class MultiLangHelper {

    public static String getMultiLangCommaDelimiter() {
        return "，";
    }
}
