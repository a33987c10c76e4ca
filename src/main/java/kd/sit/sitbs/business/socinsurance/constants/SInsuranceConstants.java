package kd.sit.sitbs.business.socinsurance.constants;

/**
 * 社保基础设置常量
 */
public class SInsuranceConstants {

    /**
     * 国家/地区：中国
     */
    public static final Long COUNTRY_ID_CHINA = 1000001L;
}
