/*
 * Holds preset ids used by the tax item library code; no instances are created.
 */
package kd.sit.sitbs.common.taxitemlibrary;

/**
 * description: 个税项目库常量
 */
public final class TaxItemLibraryConstants {

	/**
	 * 拆分算法“不拆分”的ID（预置数据）
	 */
	public static final Long NONESPLIT_ID = 1010L;

	private TaxItemLibraryConstants() {
	}
}
