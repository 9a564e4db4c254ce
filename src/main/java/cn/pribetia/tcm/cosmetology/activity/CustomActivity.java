/*
 * Sends the user's written suggestion to the server. submit puts the user name and the trimmed
 * text into a JSON object and calls Webservice "addSuggestion" on a background thread. The reply
 * comes back through resultHandler on the UI thread, which either shows a failure toast and keeps
 * the screen open, or thanks the user and closes the screen.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 建议: sends the written text to the server (addSuggestion); an empty text is not sent.
 */
public class CustomActivity extends Activity {
	private EditText suggestion;

	/**
	 * Runs on the UI thread with the reply as msg.obj. Only the exact string "error" counts as
	 * failure, so any other reply, null included, is taken as success and closes the screen.
	 */
	private final Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if ("error".equals(msg.obj)) {
				Toast.makeText(CustomActivity.this, "提交失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CustomActivity.this, "提交成功，感谢您的建议！", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_custom);
		suggestion = (EditText) findViewById(R.id.suggestion);
	}

	public void submit(View v) {
		// Trimming first means text of only spaces, such as "   ", becomes "" and is refused like
		// an empty box.
		String content = suggestion.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "请输入您的建议", Toast.LENGTH_SHORT).show();
			return;
		}
		final JSONObject json = new JSONObject();
		try {
			json.put("userName", UserUtils.getUserName(this));
			json.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The web call blocks, so it runs off the UI thread; json is final so the runnable can
		// read it after submit returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				resultHandler.obtainMessage(0, Webservice.getRemoteInfo("addSuggestion", json.toString())).sendToTarget();
			}
		}).start();
	}

	public void goBack(View v) {
		finish();
	}
}
