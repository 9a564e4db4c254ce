/*
 * Wraps a Dialog for entering a shipping address. The constructor inflates edit_address_dialog,
 * offsets and widens the window, makes Cancel dismiss, and prefills four text fields. Callers
 * attach their own OK handler, call show, then read the fields back one by one or as a labeled
 * block. isEditor is only stored for the caller to check.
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
 * @description 编辑或新增收货地址提示框
 */
public class EditorAddressTip {
	private boolean isEditor;
	private Dialog mDialog = null;
	private Button btnCancle;
	private Button btnOk;
	private EditText name, phone, code, address;

	public boolean isEditor() {
		return isEditor;
	}

	public Dialog getmDialog() {
		return mDialog;
	}
	
	public void setOkClickListener(View.OnClickListener l) {
		// The OK button gets no handler in the constructor, so the listener given here decides
		// what OK does, including whether the dialog closes.
		btnOk.setOnClickListener(l);
	}

	/**
	 * 获得输入收货人姓名
	 */
	public String getName() {
		return name.getText().toString();
	}

	/**
	 * 获得输入收货人电话
	 */
	public String getPhone() {
		return phone.getText().toString();
	}

	/**
	 * 获得输入收货人邮编
	 */
	public String getCode() {
		return code.getText().toString();
	}

	/**
	 * 获得输入收货人地址
	 */
	public String getAddress() {
		return address.getText().toString();
	}

	/**
	 * 获得输入收货人的所有信息
	 */
	public String getAllAddress() {
		StringBuffer sb = new StringBuffer();
		// Builds four label-value lines joined by newlines, with no newline after the address.
		sb.append("收货人姓名：").append(getName()).append("\n")
		.append("收货人电话：").append(getPhone()).append("\n")
		.append("邮编：").append(getCode()).append("\n")
		.append("收货人地址：").append(getAddress());
		return sb.toString();
	}

	/**
	 * @param context
	 * @param receiverName 收货人姓名
	 * @param receiverPhone 收货人电话
	 * @param postCode 邮编
	 * @param receiverAddress 收货人地址
	 * @param isEditor 当前是编辑操作还是新增操作
	 */
	public EditorAddressTip(Context context, String receiverName, String receiverPhone,
			String postCode, String receiverAddress, boolean isEditor) {
		this.isEditor = isEditor;
		mDialog = new Dialog(context);
		Window window = mDialog.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = -30; // x小于0左移，大于0右移
		wl.y = 20;   // y小于0上移，大于0下移

		window.setAttributes(wl);
		// setFlags changes only the bits inside the mask, and FLAG_FULLSCREEN lies outside
		// FLAG_FORCE_NOT_FULLSCREEN. So this call only clears the force-not-fullscreen flag.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// This must come before setContentView, because Android throws if a feature is requested
		// once content is set.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.edit_address_dialog);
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
		// The fields are prefilled here, and the getters read their live text, so they return
		// whatever the user has typed since.
		name = (EditText) mDialog.findViewById(R.id.name);
		name.setText(receiverName);
		phone = (EditText) mDialog.findViewById(R.id.phone);
		phone.setText(receiverPhone);
		code = (EditText) mDialog.findViewById(R.id.code);
		code.setText(postCode);
		address = (EditText) mDialog.findViewById(R.id.address);
		address.setText(receiverAddress);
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
