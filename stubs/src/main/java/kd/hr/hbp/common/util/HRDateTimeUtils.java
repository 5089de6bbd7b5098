// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRDateTimeUtils {
    public static String format(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD_HH_MM_SS);
    }

    public static String format(Date date, String pattern) {
        return DateUtils.dateToString(date, pattern);
    }

    public static String getDateStrWithoutMin(Date date) {
        return DateUtils.dateToString(date, DatePattern.YYYY_MM_DD);
    }
}
