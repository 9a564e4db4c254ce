package cn.pribetia.tcm.cosmetology.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class CustomUtil {

	/**
	 * The installed versionCode of this app, 0 if the package can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
