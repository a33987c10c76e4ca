/*
 * Stand-in for the sit platform layer's purposes of a tax item (submitted or returned tax). The ids are fixed numbers that the data uses.
 */
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    SUBMIT(1010L),
    RETURN(1020L);

    private final long id;

    CalTaxTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
