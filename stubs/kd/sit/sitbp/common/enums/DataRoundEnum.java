/*
 * Stand-in for the sit platform layer's rounding rules. The ids are fixed numbers that the data uses.
 */
package kd.sit.sitbp.common.enums;

public enum DataRoundEnum {
    ROUNDING(1010L);

    private final long id;

    DataRoundEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
