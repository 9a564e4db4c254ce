/*
 * Shows the score rules as a local HTML page from the app's assets in a WebView with no title bar,
 * with JavaScript, plugins and file access turned on.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;

import cn.pribetia.tcm.cosmetology.R;

public class ScoreRuleActivity extends Activity{
	WebView mWebFlash;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.activity_score_rule);
	
		
		loadFlash();
		
	}
	
	
	
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {

		mWebFlash = (WebView) findViewById(R.id.agreement);
		// Returning true consumes every long press, so the WebView's own long-press handling, such
		// as text selection, never starts.
		mWebFlash.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		WebSettings setting = mWebFlash.getSettings();
		// 支持插件
		setting.setPluginState(PluginState.ON);
		setting.setJavaScriptEnabled(true);// 设置js可用
		setting.setAllowFileAccess(true);
		setting.setDefaultTextEncodingName("UTF-8");
		mWebFlash.requestFocus();
		mWebFlash.setBackgroundColor(0x37);

		mWebFlash.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		// The page comes from the APK's assets folder, so no network is needed; goBack just
		// finishes the activity.
		mWebFlash
				.loadUrl("file:///android_asset/html/score/scoreRule.html");

	}


	public void goBack(View v) {
		finish();
	}

}
