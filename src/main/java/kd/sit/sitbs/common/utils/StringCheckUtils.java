package kd.sit.sitbs.common.utils;

/**
 * description: 名称、编码的字符校验工具
 */
public final class StringCheckUtils {

	private StringCheckUtils() {
	}

	/**
	 * 是否包含特殊字符：字母（含中文等各国文字）、数字和下划线以外的任何字符，空白也算。
	 *
	 * @param text 文本
	 * @return 含特殊字符时为 true；文本为空时为 false
	 */
	public static boolean isContainSpecialChar(String text) {
		if (text == null) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (!Character.isLetterOrDigit(ch) && ch != '_') {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否以数字开头
	 *
	 * @param text 文本
	 * @return 首字符为数字时为 true；文本为空时为 false
	 */
	public static boolean isStartWithNumber(String text) {
		return text != null && !text.isEmpty() && Character.isDigit(text.charAt(0));
	}

	/**
	 * 是否不能作为 Java 变量名（编码会作为公式中的变量使用）：首字符不能作变量名开头，或其余字符有不能出现在变量名中的
	 * （空格、标点等）。
	 *
	 * @param text 文本
	 * @return 不是合法的 Java 变量名时为 true；文本为空时为 false
	 */
	public static boolean isContainJavaVariableForbidChar(String text) {
		if (text == null || text.isEmpty()) {
			return false;
		}
		if (!Character.isJavaIdentifierStart(text.charAt(0))) {
			return true;
		}
		for (int i = 1; i < text.length(); i++) {
			if (!Character.isJavaIdentifierPart(text.charAt(i))) {
				return true;
			}
		}
		return false;
	}
}
