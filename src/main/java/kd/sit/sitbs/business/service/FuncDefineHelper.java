/*
 * Guards names that get written into formulas: a name is rejected if it contains any formula
 * condition keyword in the current language. The keyword list is rebuilt from localized resources
 * on each check, so it follows the active language rather than a fixed set.
 */
package kd.sit.sitbs.business.service;

import kd.bos.dataentity.resource.ResManager;

/**
 * description: 公式函数定义帮助类
 */
public class FuncDefineHelper {

	private FuncDefineHelper() {
	}

	/**
	 * 公式判断条件的关键字。个税项目的名称会写进公式，名称中含有这些词时公式无法区分条件与项目。
	 */
	private static String[] getConditionNames() {
		return new String[] {
				ResManager.loadKDString("如果", "FuncDefineHelper_0", "sit-sitbs-business"),
				ResManager.loadKDString("那么", "FuncDefineHelper_1", "sit-sitbs-business"),
				ResManager.loadKDString("否则", "FuncDefineHelper_2", "sit-sitbs-business"),
				ResManager.loadKDString("结束如果", "FuncDefineHelper_3", "sit-sitbs-business"),
				ResManager.loadKDString("并且", "FuncDefineHelper_4", "sit-sitbs-business"),
				ResManager.loadKDString("或者", "FuncDefineHelper_5", "sit-sitbs-business")};
	}

	/**
	 * 名称是否包含公式判断条件名称
	 *
	 * @param name 名称
	 * @return 包含任一判断条件关键字时为 true；名称为空时为 false
	 */
	public static boolean checkNameContainConditionName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		// Matching is by substring, so a keyword anywhere in the name is caught, including at the
		// end of a longer word; the first hit returns at once.
		for (String conditionName : getConditionNames()) {
			if (name.contains(conditionName)) {
				return true;
			}
		}
		return false;
	}
}
