/*
 * Explains the heart-rate measurement method by loading a bundled HTML page from the app assets
 * into a WebView. The WebView has JavaScript, plugins and file access enabled, and long presses
 * are consumed.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 心率 测量原理
 * 
 * 
 */
public class HeartRatePrincipleActivity extends Activity {

	WebView mWebFlash;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

		setContentView(R.layout.activity_heart_rate_yl);
		loadFlash();

	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	public void loadFlash() {
		mWebFlash = (WebView) findViewById(R.id.agreement);

		//屏蔽长按
		mWebFlash.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Returning true marks the long press as handled, so the WebView shows no text
				// selection or context menu.
				return true;
			}
		});

		WebSettings settings = mWebFlash.getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("UTF-8");
		mWebFlash.requestFocus();
		// The top byte of this ARGB int is zero, so the background colour is fully transparent.
		mWebFlash.setBackgroundColor(0x000037);
		mWebFlash.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		//加载本地页面
        mWebFlash.loadUrl("file:///android_asset/html/heartRate/agreement.html");
	}
	
	/**
	 * 点击返回按钮关闭窗口
	 * 
	 * @param v
	 */
	public void goBack(View v) {
		// goBack ends the activity and returns to whatever screen started it.
		this.finish();
	}

}
