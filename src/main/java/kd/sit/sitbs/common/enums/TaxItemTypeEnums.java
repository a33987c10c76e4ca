/*
 * Maps the preset tax item type to its fixed id, read through getId.
 */
package kd.sit.sitbs.common.enums;

/**
 * description: 预置的个税项目类别
 */
public enum TaxItemTypeEnums {

	/**
	 * 专项附加扣除
	 */
	SPECIAL_ADDITIONAL_DEDUCTION(1030L);

	private final long id;

	TaxItemTypeEnums(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
