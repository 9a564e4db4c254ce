/*
 * Shows the about screen, with the installed versionName from the PackageManager written next to
 * "版本".
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 关于: the app's name and its installed version.
 */
public class SettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		try {
			// Looked up at runtime from this app's own package entry.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.appVersion)).setText("版本 " + version);
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the label keeps the text from the layout.
			e.printStackTrace();
		}
	}

	public void goBack(View v) {
		finish();
	}
}
