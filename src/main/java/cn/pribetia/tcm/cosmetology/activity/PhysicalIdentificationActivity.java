/*
 * Entry screen for the physique test. On each onResume it reads the single saved tzbsresult row
 * from knowledge.db and shows the last-result button only when that row exists. startTest opens
 * the questionnaire. showLastResult splits the saved text into a list and opens the result screen
 * with isNew set to false.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 体质辨识入口: starts the questionnaire, and reopens the last kept result (the tzbsresult row that
 * the questionnaire writes) without earning points.
 */
public class PhysicalIdentificationActivity extends Activity {

	/**
	 * Saved comma-separated scores, or null when none are stored; it is reset and re-read on each
	 * resume.
	 */
	private String lastResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_physicalidentity);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 读取上次保存的结果（九个分数，以逗号分隔）
		lastResult = null;
		// Re-read on each resume, so a result written by the questionnaire shows up on return.
		SQLiteDatabase db = openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT resultStr FROM tzbsresult WHERE resultId = ?",
				new String[] { "tzbsresult" });
		if (cursor.moveToNext()) {
			lastResult = cursor.getString(0);
		}
		cursor.close();
		db.close();
		// Hiding the button while lastResult is null keeps showLastResult from running without a
		// saved result.
		findViewById(R.id.lastResultButton).setVisibility(
				lastResult == null ? View.GONE : View.VISIBLE);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void startTest(View v) {
		startActivity(new Intent(this, PhysicalIdentificationStartActivity.class));
	}

	public void showLastResult(View v) {
		Intent intent = new Intent(this, PhysicalIdentificationResultActivity.class);
		// A stored "30,45,20" becomes the list ["30", "45", "20"]; the values are passed on as
		// strings.
		intent.putStringArrayListExtra("results",
				new ArrayList<String>(Arrays.asList(lastResult.split(","))));
		intent.putExtra("isNew", false);
		startActivity(intent);
	}

	public void goBack(View v) {
		finish();
	}
}
