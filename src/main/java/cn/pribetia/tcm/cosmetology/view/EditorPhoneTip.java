/*
 * Wraps a Dialog for changing a phone number, with a phone field and a password field from
 * edit_phone_dialog. The constructor positions and widens the window, makes Cancel dismiss, and
 * prefills only the phone. The caller attaches an OK listener, shows the dialog, then reads
 * getPhone and getPassword. isEditor is only stored and returned.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.pribetia.tcm.cosmetology.activity.R;

/**
 * @description 编辑或新增手机号提示框
 */
public class EditorPhoneTip {
	private boolean isEditor;
	private Dialog mDialog = null;
	private Button btnCancle;
	private Button btnOk;
	private EditText editPhone, editPassword;

	
	public boolean isEditor() {
		return isEditor;
	}

	public Dialog getmDialog() {
		return mDialog;
	}
	
	public void setOkClickListener(View.OnClickListener l) {
		// OK has no handler until this is called, so the listener decides whether OK also
		// dismisses.
		btnOk.setOnClickListener(l);
	}
	
	public String getPhone() {
		return editPhone.getText().toString();
	}
	
	public String getPassword() {
		return editPassword.getText().toString();
	}

	/**
	 * @param context
	 * @param phone 显示的手机号
	 * @param isEditor  当前是编辑操作还是新增操作
	 */
	public EditorPhoneTip(Context context, String phone,
			boolean isEditor) {
		this.isEditor = isEditor;
		mDialog = new Dialog(context);
		Window window = mDialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = -30; // x小于0左移，大于0右移
		wl.y = 20;   // y小于0上移，大于0下移

		window.setAttributes(wl);
		// FLAG_FULLSCREEN lies outside the mask, so only the force-not-fullscreen bit changes, and
		// it is cleared.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// Must be called before setContentView, or Android throws.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.edit_phone_dialog);
		// After setContentView, which sets a floating window back to wrap_content.
		window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, 
				android.view.WindowManager.LayoutParams.WRAP_CONTENT);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		btnOk = (Button) mDialog.findViewById(R.id.btn_ok);
		btnCancle = (Button) mDialog.findViewById(R.id.btn_cancle);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		// Only the phone is prefilled, so the password field starts with whatever the layout
		// supplies.
		editPassword = (EditText) mDialog.findViewById(R.id.editPassword);
		editPhone = (EditText) mDialog.findViewById(R.id.editPhone);
		editPhone.setText(phone);
	}

	/**
	 * 取消显示对话框
	 */
	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * 显示Dialog
	 */
	public void show() {
		mDialog.show();
	}
}
