package cn.pribetia.tcm.cosmetology.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date stamps: the day (matches the weather answer's date) and the day with hour (the hourly
 * cache key).
 */
public class DateUtil {

	public static String getFormatDateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	public static String getFormatDateHourStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH").format(date);
	}
}
