/*
 * Checks every row of an accumulator's member entry and gathers row-numbered messages into one
 * string, so save and submit share the same rules. An empty result means the accumulator passed,
 * and callers test the string for emptiness rather than a flag.
 */
package kd.sit.sitbs.business.accumulator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 累加器业务帮助类：保存与提交共用的校验
 */
public class AccumulatorHelper {

	private AccumulatorHelper() {
	}

	/**
	 * 累加器保存、提交的通用校验，逐行检查「累加成员分录」：
	 * 1. 每行必须选择个税项目；
	 * 2. 成员开始日期（accmenstartdate）不能晚于结束日期（accmemenddate），任一日期为空时不比较。
	 * 空分录不在这里校验（提交时由提交校验器单独校验）。
	 *
	 * @param accumulator 累加器
	 * @return 所有未通过项的提示（按行号顺序拼接），全部通过时返回空串
	 */
	public static String commonValidate(DynamicObject accumulator) {
		StringBuilder msg = new StringBuilder();
		// An empty member entry skips the loop and yields an empty string.
		DynamicObjectCollection members = accumulator.getDynamicObjectCollection("entryentity");
		for (int i = 0; i < members.size(); i++) {
			DynamicObject member = members.get(i);
			// Messages use 1-based row numbers, so the row at index 2 is reported as row 3.
			int rowNo = i + 1;
			// 校验点 1：个税项目必填
			if (member.getLong("taxitem.id") == 0L) {
				msg.append(ResManager.loadKDString("累加成员分录第{0}行：请选择个税项目。", "AccumulatorHelper_0",
					"sit-sitbs-business", rowNo));
			}
			// 校验点 2：开始日期不能晚于结束日期
			Date startDate = member.getDate("accmenstartdate");
			Date endDate = member.getDate("accmemenddate");
			// Equal dates pass because after() is strict, and a row with only one of the two dates
			// set is not compared.
			if (startDate != null && endDate != null && startDate.after(endDate)) {
				msg.append(ResManager.loadKDString("累加成员分录第{0}行：开始日期不能晚于结束日期。", "AccumulatorHelper_1",
					"sit-sitbs-business", rowNo));
			}
		}
		// Within one row, messages appear in check order; rows appear in entry order.
		return msg.toString();
	}
}
