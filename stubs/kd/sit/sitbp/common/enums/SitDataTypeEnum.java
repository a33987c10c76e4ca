/*
 * Stand-in for the sit platform layer's data types of a field. The ids are fixed numbers that the data uses.
 */
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1010L),
    NUMBER(1020L),
    AMOUNT(1030L),
    INTEGER(1040L),
    DATE(1050L),
    BOOLEAN(1060L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
