// Stand-in for Umeng analytics (a reporting service that can't be reached): page visits are not
// reported anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
