/*
 * Hosts two tabs, each showing a ScoreExchangeFragment in the id_content container. The tabs
 * differ only by the boolean passed to the fragment: true for the first tab and false for the
 * second. onCreate wires both tab labels to onClick and shows the first tab through
 * setDefaultFragment. Fragments are built lazily and kept in fields, so switching back reuses the
 * same instance. setRedLine keeps only the chosen tab's indicator visible.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.fragment.ScoreExchangeFragment;

public class ScoreExchangeActivity extends Activity implements View.OnClickListener {

	/**
	 * Created in setDefaultFragment and reused by onClick, so the first tab is never rebuilt on
	 * switching.
	 */
	private ScoreExchangeFragment limitFragment = null;
	/**
	 * Stays null until the second tab is first tapped.
	 */
	ScoreExchangeFragment foeverFragment = null;

	/**
	 * Both labels use this activity as their click listener; onClick tells them apart by view id.
	 */
	TextView tvVisionCheck;												//标签一
	TextView tvVisionColorCheck;										        //标签二

	/**
	 * setRedLine hides all four of these lines and then shows exactly the one it is given.
	 */
	View visionRedLine;
	View visionLine;
	View colorRedLine;
	View colorLine;

	ProgressDialog progressDialog;                                          //进度条
	/**********************************
	 * android系统回调
	 **********************************/

	/**
	 * 首次创建Activity的回调
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exchange_score_main);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");

		visionRedLine = findViewById(R.id.visionRedLine);
		visionLine = findViewById(R.id.visionLine);
		colorRedLine = findViewById(R.id.colorRedLine);
		colorLine = findViewById(R.id.colorLine);

		tvVisionCheck = (TextView) findViewById(R.id.tv_vision_check);
		tvVisionCheck.setOnClickListener(this);
		tvVisionColorCheck = (TextView) findViewById(R.id.tv_vision_color_check);
		tvVisionColorCheck.setOnClickListener(this);
		// Must come after the findViewById calls above, because setRedLine dereferences all four
		// line views.
		setDefaultFragment();

	}
	/**
	 * 设置默认选中的页面
	 */
	private void setDefaultFragment() {
		setRedLine(visionRedLine);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Assigned unconditionally here, so later taps on the first tab find it non-null and reuse
		// it.
		limitFragment = new ScoreExchangeFragment(true, ScoreExchangeActivity.this);
		transaction.replace(R.id.id_content, limitFragment);
		transaction.commit();
	}

	/**********************************
	 * ui触发回调
	 **********************************/

	public void goBack(View v){
		finish();
	}

	/**
	 * Opens the record screen as a normal start, so onActivityResult is not triggered by it.
	 */
	public void record(View v){
		Intent Intent1 = new Intent();
		Intent1.setClass(this, ScoreExchangeRecordActivity.class);
		this.startActivity(Intent1);
	}

	/**********************************
	 * 工具方法
	 **********************************/
	/**
	 * 错误提示信息
	 * @param msg
	 */
	void hideDilogAndShowError(String msg){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		Toast.makeText(this, msg,
				Toast.LENGTH_LONG).show();
	}
	/**
	 * 重写onActivityResult方法关闭显示等待对话框的Dialog
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 实现View.OnClickListener的onClick方法
	 */
	@Override
	public void onClick(View v) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Any other id reaches default, and the transaction below is committed with no operations.
		switch (v.getId()) {
			case R.id.tv_vision_check:
				// Lazy creation: the fragment is built on the first tap and cached, so switching
				// back shows the same instance.
				if(limitFragment == null){
					limitFragment = new ScoreExchangeFragment(true,this);
				}
				setRedLine(visionRedLine);
				transaction.replace(R.id.id_content, limitFragment);
				break;
			case R.id.tv_vision_color_check:
				if(foeverFragment == null){
					foeverFragment = new ScoreExchangeFragment(false,this);
				}
				setRedLine(colorRedLine);
				transaction.replace(R.id.id_content, foeverFragment);
				break;
			default:
				break;
		}

		// A single commit serves whichever case ran.
		transaction.commit();
	}

	/**
	 * Resets all four indicators before showing the given view, so at most one stays visible. For
	 * example, setRedLine(colorRedLine) leaves only that line shown.
	 */
	void setRedLine(View v){

		visionRedLine.setVisibility(View.GONE);
		visionLine.setVisibility(View.GONE);
		colorRedLine.setVisibility(View.GONE);
		colorLine.setVisibility(View.GONE);
		v.setVisibility(View.VISIBLE);
	}

}
