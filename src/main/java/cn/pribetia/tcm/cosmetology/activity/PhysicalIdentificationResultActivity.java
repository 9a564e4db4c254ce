/*
 * Shows the results of the questionnaire passed in the launching Intent under "results" as nine
 * progress bars with matching numbers and a main-type text, and lets the user switch to a web page
 * of care advice. ReportUtil.countAction turns the score strings into a Report, which supplies
 * every value shown and the page URL. Both screens are inflated once in onCreate and swapped with
 * setContentView. isHealView records which screen is showing, so the button listener and the back
 * key can return to the results. When the result is new and AppScoreUtil allows it, a points
 * request is sent, and its Handler reports the outcome in a toast.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.entity.Report;
import cn.pribetia.tcm.cosmetology.util.ReportUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

public class PhysicalIdentificationResultActivity extends Activity {

	private Button healButton;
	private ImageButton backButton, healBackButton;
	private View resultView, healView;
	private String webViewUrl;
	/**
	 * True while healView is the content view. It is set together with each setContentView swap,
	 * so onKeyDown knows whether back should return to the results or fall through to the default
	 * handling.
	 */
	private Boolean isHealView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动相关
		PushAgent.getInstance(this).onAppStart();
		// Must come before setContentView, since Android refuses window features requested after
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		resultView = inflater.inflate(R.layout.activity_physicalidentity_result,
				null);
		healView = inflater.inflate(R.layout.activity_physicalidentity_heal,
				null);
		isHealView = false;
		setContentView(resultView);
		final Intent intent = getIntent();
		ArrayList<String> results = intent.getStringArrayListExtra("results");
		// Defaults to true when the extra is absent, so a launch without it still qualifies for
		// the points request below.
		boolean isNew=intent.getBooleanExtra("isNew", true);
		// 调用countAction，获得辩证结论
		Report report = ReportUtil.countAction(results);
		// Kept in a field because the web page is only loaded later, when the heal button is
		// clicked.
		webViewUrl = report.getHealUrl();

		// 显示计算结果
		// 获取控件
		ProgressBar phzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_phzBar);
		ProgressBar qxzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_qxzBar);
		ProgressBar yxzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_yxzBar);
		ProgressBar yinxzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_yinxzBar);
		ProgressBar tszBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_tszBar);
		ProgressBar srzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_srzBar);
		ProgressBar xyzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_xyzBar);
		ProgressBar qyzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_qyzBar);
		ProgressBar tbzBar = (ProgressBar) resultView
				.findViewById(R.id.tzbs_tbzBar);
		// 设置进步条值
		phzBar.setProgress((int) report.getPinghe_score());
		qxzBar.setProgress((int) report.getQixu_score());
		yxzBar.setProgress((int) report.getYangxu_score());
		yinxzBar.setProgress((int) report.getYinxu_score());
		tszBar.setProgress((int) report.getTanshi_score());
		srzBar.setProgress((int) report.getShire_score());
		xyzBar.setProgress((int) report.getXueyu_score());
		qyzBar.setProgress((int) report.getQiyu_score());
		tbzBar.setProgress((int) report.getTebing_score());

		// 获取分数TextView
		TextView phzzScore = (TextView) resultView
				.findViewById(R.id.tzbs_phzScore);
		TextView qxzScore = (TextView) resultView
				.findViewById(R.id.tzbs_qxzScore);
		TextView yxzScore = (TextView) resultView
				.findViewById(R.id.tzbs_yxzScore);
		TextView yinxzScore = (TextView) resultView
				.findViewById(R.id.tzbs_yinxzScore);
		TextView tszScore = (TextView) resultView
				.findViewById(R.id.tzbs_tszScore);
		TextView srzScore = (TextView) resultView
				.findViewById(R.id.tzbs_srzScore);
		TextView xyzScore = (TextView) resultView
				.findViewById(R.id.tzbs_xyzScore);
		TextView qyzScore = (TextView) resultView
				.findViewById(R.id.tzbs_qyzScore);
		TextView tbzScore = (TextView) resultView
				.findViewById(R.id.tzbs_tbzScore);

		// 设置分数
		phzzScore.setText((int) report.getPinghe_score() + "");
		qxzScore.setText((int) report.getQixu_score() + "");
		yxzScore.setText((int) report.getYangxu_score() + "");
		yinxzScore.setText((int) report.getYinxu_score() + "");
		tszScore.setText((int) report.getTanshi_score() + "");
		srzScore.setText((int) report.getShire_score() + "");
		xyzScore.setText((int) report.getXueyu_score() + "");
		qyzScore.setText((int) report.getQiyu_score() + "");
		tbzScore.setText((int) report.getTebing_score() + "");

		// 设置辩证结论
		TextView mainType = (TextView) resultView.findViewById(R.id.main_type);
		mainType.setText(report.getMain_type());

		// 获取按钮
		healButton = (Button) resultView.findViewById(R.id.tzbs_heal);
		backButton = (ImageButton) resultView.findViewById(R.id.backButton);
		ButtonClickListener listener = new ButtonClickListener();
		backButton.setOnClickListener(listener);
		healButton.setOnClickListener(listener);
		// healBackButton lives in healView, which is not on screen yet, so it is looked up on that
		// view rather than through the activity.
		healBackButton = (ImageButton) healView
				.findViewById(R.id.healBackButton);
		healBackButton.setOnClickListener(listener);
		
		// isNew is checked first, so AppScoreUtil.scoreAddable is not consulted when the caller
		// marks the result as not new.
		if(isNew&&AppScoreUtil.scoreAddable(AppScoreUtil.TIZHIBIANSHI, this)){
			// 发送同步积分请求
			UserUtils.addUserScore(AppScoreUtil.TIZHIBIANSHI, this, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what==0){
						// A non-numeric obj makes parseInt throw. The exception is swallowed, so
						// the stored total is left as it was, but the success toast and the local
						// score record still happen.
						try{
							UserUtils.setUserScore(PhysicalIdentificationResultActivity.this,Integer.parseInt(msg.obj+""));
						}catch(Exception e){
							
						}
						hideDilogAndShowError("完成今日体质辨识测试，积分+"+AppScoreUtil.getScore(AppScoreUtil.TIZHIBIANSHI));
						AppScoreUtil.addScoreByType(AppScoreUtil.TIZHIBIANSHI, PhysicalIdentificationResultActivity.this);
					}else{
						hideDilogAndShowError(UserUtils.getErrorDes(msg.obj + ""));
					}
				}
			});
		}
	}
	/**
	 * Only shows msg as a long toast; nothing is hidden.
	 */
	void hideDilogAndShowError(String msg){
		Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
	}

	// 创建事件监听类
	class ButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			// 返回
			case R.id.backButton:
				finish();
				break;
			// 一键调理
			case R.id.tzbs_heal:
				isHealView = true;
				// The page is loaded on every click, so leaving the advice screen and opening it
				// again reloads webViewUrl.
				setContentView(healView);
				WebView webView = (WebView) healView
						.findViewById(R.id.tzbs_webView);
				webView.loadUrl(webViewUrl);
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				break;
			case R.id.healBackButton:
				isHealView = false;
				setContentView(resultView);
				break;
			default:
				break;
			}
		}

	}

	// 设置返回键可用
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores auto-repeat while the key is held, so one press steps back
		// only once. On the results screen the default handling runs instead, which finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& isHealView) {
			isHealView = false;
			setContentView(resultView);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	 public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
