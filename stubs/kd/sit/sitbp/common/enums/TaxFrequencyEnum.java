/*
 * Stand-in for the sit platform layer's frequencies of tax calculation; a frequency row's type is one
 * of these names.
 */
package kd.sit.sitbp.common.enums;

public enum TaxFrequencyEnum {
    YEAR, HALF_YEAR, SEASON, MONTH
}
