/*
 * Resets a login password by phone. getValidateCode checks that a phone is entered and starts a
 * 60-second TimeCount on btnCode. resetPassword checks that the phone and password are filled,
 * shows progressDialog and passes phone, password and code to UserUtils.resetPassword. The reply
 * returns to resetHandler, which either closes the screen on success or shows the error text.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.TimeCount;

/**
 * Sets a new login password for the account bound to a phone. The code button starts a 60 s
 * countdown (TimeCount); the entered code goes along to UserUtils.resetPassword, and the server
 * takes the phone and the new password.
 */
public class ResetPasswordActivity extends Activity {
	EditText phone, validateCode, password;
	Button btnCode;
	ProgressDialog progressDialog;

	/**
	 * A message with what 0 means success and closes the screen; any other value keeps the screen
	 * open for another try. The dialog is dismissed in both cases.
	 */
	Handler resetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(ResetPasswordActivity.this, "密码重置成功！", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(ResetPasswordActivity.this, "重置密码失败！" + UserUtils.getErrorDes(msg.obj + ""),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_reset_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		phone = (EditText) findViewById(R.id.phone);
		validateCode = (EditText) findViewById(R.id.validateCode);
		password = (EditText) findViewById(R.id.password);
		btnCode = (Button) findViewById(R.id.btnCode);
	}

	public void getValidateCode(View v) {
		// Only checks that a phone has been entered; spaces alone count as empty.
		if ("".equals(phone.getText().toString().trim())) {
			Toast.makeText(this, "请输入手机号！", Toast.LENGTH_LONG).show();
			return;
		}
		// 60000 ms in total with a tick each 1000 ms, driving btnCode's countdown.
		new TimeCount(60000, 1000, btnCode).start();
	}

	public void resetPassword(View v) {
		String phoneStr = phone.getText().toString();
		String passwordStr = password.getText().toString();
		// Trimming is used only for this emptiness check; the untrimmed phone and password are the
		// values sent.
		if ("".equals(phoneStr.trim()) || "".equals(passwordStr.trim())) {
			Toast.makeText(this, "手机号和新密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog.show();
		// The validation code is not checked locally and may be empty; it is passed on as entered.
		UserUtils.resetPassword(phoneStr, passwordStr, validateCode.getText().toString(), resetHandler);
	}

	public void goBack(View v) {
		finish();
	}
}
