/*
 * Runs a daily points scheme for fourteen action types. For each type code it gives a point value,
 * a reason text, a daily limit and a preference key. Counts are kept as ints under that key in the
 * "phone" SharedPreferences, beside a "scoreDay" date string. scoreAddable first calls initDay,
 * which zeroes all counts when the stored date is not today, then allows points only for a
 * logged-in user whose count is under the limit. addScoreByType then adds one to the count, so it
 * should follow scoreAddable.
 */
package cn.pribetia.tcm.cosmetology.constans;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppScoreUtil {
	public static final int START_UP = 1;// 启动app
	public static final int SHARE_TO_FRIENDS = 2;// 分享给好友
	public static final int VIEW_KNOWLEDGE = 3;// 查看知识
	public static final int TIZHIBIANSHI = 4;// 体质辨识
	public static final int VISION_CHECK = 5;// 视力检测
	public static final int VISION_COLOR_CHECK = 6;// 色盲检测
	public static final int VISION_SANGUANG_CHECK = 7;// 散光检测
	public static final int HEART_RATE_CHECK = 8;// 心率检测
	public static final int BREATHINDG_CHECK = 9;// 肺活量检测
	public static final int SHARE_CHECK_RESULT = 10;// 分享检测结果
	public static final int ADD_MY_FAV = 11;// 收藏知识
	public static final int TQYB = 12;// 天气预报
	public static final int PM = 13;// PM雾霾检测
	public static final int SPORT = 14;// 运动计步

	/**
	 * clearTimes loops over 1 to this value, so it must equal the highest type code or a higher
	 * type would never be reset.
	 */
	public static final int TOTAL_RULE = 14;// 积分规则总条数，用于初始化使用

	// 用于记录每天各种方式获取的积分次数
	public static SharedPreferences preferences;

	/**
	 * Both preferences and editor are reassigned by each getter and setter below, so they hold
	 * whatever the last call opened.
	 */
	public static SharedPreferences.Editor editor;
	/**
	 * initDay compares today's date in this form with the stored scoreDay, so counts reset when
	 * the local date changes.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	public static String tag = "AppScoreUtil";

	/**
	 * Points per action; an unknown type gives 0.
	 */
	public static int getScore(int type) {
		int result = 0;
		switch (type) {
		case START_UP: {
			result = 5;
			break;
		}
		case SHARE_TO_FRIENDS: {
			result = 2;
			break;
		}
		case VIEW_KNOWLEDGE: {
			result = 2;
			break;
		}
		case TIZHIBIANSHI: {
			result = 10;
			break;
		}
		case VISION_CHECK: {
			result = 3;
			break;
		}
		case VISION_COLOR_CHECK: {
			result = 3;
			break;
		}
		case VISION_SANGUANG_CHECK: {
			result = 3;
			break;
		}
		case HEART_RATE_CHECK: {
			result = 5;
			break;
		}
		case BREATHINDG_CHECK: {
			result = 5;
			break;
		}
		case SHARE_CHECK_RESULT: {
			result = 1;
			break;
		}
		case ADD_MY_FAV: {
			result = 1;
			break;
		}
		case TQYB: {
			result = 3;
			break;
		}
		case PM: {
			result = 3;
			break;
		}
		case SPORT: {
			result = 1;
			break;
		}
		}
		return result;
	}

	/**
	 * An unknown type gives an empty string.
	 */
	public static String getReason(int type) {
		String result = "";
		switch (type) {
		case START_UP: {
			result = "每日启动";
			break;
		}
		case SHARE_TO_FRIENDS: {
			result = "分享给好友";
			break;
		}
		case VIEW_KNOWLEDGE: {
			result = "查看知识";
			break;
		}
		case TIZHIBIANSHI: {
			result = "体质辨识";
			break;
		}
		case VISION_CHECK: {
			result = "视力检测";
			break;
		}
		case VISION_COLOR_CHECK: {
			result = "色盲检测";
			break;
		}
		case VISION_SANGUANG_CHECK: {
			result = "散光检测";
			break;
		}
		case HEART_RATE_CHECK: {
			result = "心率检测";
			break;
		}
		case BREATHINDG_CHECK: {
			result = "肺活量检测";
			break;
		}
		case SHARE_CHECK_RESULT: {
			result = "分享测试结果";
			break;
		}
		case ADD_MY_FAV: {
			result = "收藏知识";
			break;
		}
		case TQYB: {
			result = "天气预报";
			break;
		}
		case PM: {
			result = "PM雾霾检测";
			break;
		}
		case SPORT: {
			result = "运动计步";
			break;
		}
		}
		return result;
	}

	/**
	 * Daily limit. For example, SHARE_TO_FRIENDS allows 10 awards of 2 points, 20 in a day. An
	 * unknown type gives 0, so scoreAddable is false for it because 0 < 0 fails.
	 */
	public static int getScoreTimes(int type) {
		int result = 0;
		switch (type) {
		case START_UP: {
			result = 1;
			break;
		}
		case SHARE_TO_FRIENDS: {
			result = 10;
			break;
		}
		case VIEW_KNOWLEDGE: {
			result = 10;
			break;
		}
		case TIZHIBIANSHI: {
			result = 1;
			break;
		}
		case VISION_CHECK: {
			result = 1;
			break;
		}
		case VISION_COLOR_CHECK: {
			result = 1;
			break;
		}
		case VISION_SANGUANG_CHECK: {
			result = 1;
			break;
		}
		case HEART_RATE_CHECK: {
			result = 1;
			break;
		}
		case BREATHINDG_CHECK: {
			result = 1;
			break;
		}
		case SHARE_CHECK_RESULT: {
			result = 5;
			break;
		}
		case ADD_MY_FAV: {
			result = 10;
			break;
		}
		case TQYB: {
			result = 1;
			break;
		}
		case PM: {
			result = 1;
			break;
		}
		case SPORT: {
			result = 5;
			break;
		}
		}
		return result;
	}

	/**
	 * Each key is the constant's own name; every unknown type shares the empty key.
	 */
	public static String getKey(int type) {
		String result = "";
		switch (type) {
		case START_UP: {
			result = "START_UP";
			break;
		}
		case SHARE_TO_FRIENDS: {
			result = "SHARE_TO_FRIENDS";
			break;
		}
		case VIEW_KNOWLEDGE: {
			result = "VIEW_KNOWLEDGE";
			break;
		}
		case TIZHIBIANSHI: {
			result = "TIZHIBIANSHI";
			break;
		}
		case VISION_CHECK: {
			result = "VISION_CHECK";
			break;
		}
		case VISION_COLOR_CHECK: {
			result = "VISION_COLOR_CHECK";
			break;
		}
		case VISION_SANGUANG_CHECK: {
			result = "VISION_SANGUANG_CHECK";
			break;
		}
		case HEART_RATE_CHECK: {
			result = "HEART_RATE_CHECK";
			break;
		}
		case BREATHINDG_CHECK: {
			result = "BREATHINDG_CHECK";
			break;
		}
		case SHARE_CHECK_RESULT: {
			result = "SHARE_CHECK_RESULT";
			break;
		}
		case ADD_MY_FAV: {
			result = "ADD_MY_FAV";
			break;
		}
		case TQYB: {
			result = "TQYB";
			break;
		}
		case PM: {
			result = "PM";
			break;
		}
		case SPORT: {
			result = "SPORT";
			break;
		}
		}
		return result;
	}

	/**
	 * For example, VIEW_KNOWLEDGE with a stored count of 9 returns true (9 < 10), and at 10
	 * returns false. The day reset runs even for a logged-out user.
	 */
	public static boolean scoreAddable(int type, Context context) {
		boolean result = false;
		initDay(context);
		if (UserUtils.isLogin(context)) {
			int times = getTimesByType(type, context);
			if (times < getScoreTimes(type)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Neither checks the limit nor resets the day; it relies on an earlier scoreAddable call the
	 * same day.
	 */
	public static void addScoreByType(int type, Context context) {
		int times = getTimesByType(type, context);
		setTimesByType(type, times + 1, context);

	}

	public static int getTimesByType(int type, Context context) {
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getInt(AppScoreUtil.getKey(type), 0);
	}

	public static void setTimesByType(int type, int times, Context context) {
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putInt(AppScoreUtil.getKey(type), times);
		// commit writes at once; its success result is ignored.
		editor.commit();
	}

	public static String getScoreDay(Context context) {
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("scoreDay", "");
	}

	public static void setScoreDay(Context context, String scoreDay) {
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("scoreDay", scoreDay);
		editor.commit();
	}

	/**
	 * 初始化日期和每个类型的积分重置
	 */
	public static void initDay(Context context) {
		Date now = new Date();
		String nowStr = sdf.format(now);
		String scoreDay = getScoreDay(context);
		// An empty scoreDay means nothing has been stored yet; both branches write today's date
		// and clear the counts.
		if ("".equals(scoreDay)) {
			setScoreDay(context, nowStr);
			clearTimes(context);
		} else {
			if (!nowStr.equals(scoreDay)) {
				setScoreDay(context, nowStr);
				clearTimes(context);
			}
		}
	}

	public static void clearTimes(Context context) {
		// Starts at 1 because the codes begin at START_UP = 1.
		for (int i = 1; i <= TOTAL_RULE; i++) {
			AppScoreUtil.setTimesByType(i, 0, context);
		}
	}

}
