/*
 * Stand-in for the sit platform layer's date helpers.
 */
package kd.sit.sitbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class SitDateUtil {

    /** year * 100 + month, 0 for null. */
    public static int toYearMonth(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1;
    }
}
