/*
 * Builds a bottom-anchored, full-width dialog with no title from upload_icon_dialog. Its cancel
 * button dismisses it, and its camera button calls the caller's listener. getmDialog exposes the
 * Dialog, and show and dismiss forward to it.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cn.pribetia.tcm.cosmetology.activity.R;

public class UploadIconDialogTip {
	private Button camera;
	private Button gallery;
	private Button btnCancle;
	private Dialog mDialog;

	public Dialog getmDialog() {
		return mDialog;
	}

	public UploadIconDialogTip( Context context, android.view.View.OnClickListener listener) {
		mDialog = new Dialog(context);
		Window window = mDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// Zero offsets keep the window flush with the bottom edge set by the gravity below.
		lp.x = 0;
		lp.y = 0;
		window.setAttributes(lp);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setGravity(Gravity.BOTTOM);
		// requestWindowFeature must come before setContentView, because Android rejects it once
		// content has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.upload_icon_dialog);
		// After setContentView, which sets a floating window back to wrap_content.
		window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

		btnCancle = (Button) mDialog.findViewById(R.id.btn_cancle);
		btnCancle.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();

			}
		});
		
		camera = (Button) mDialog.findViewById(R.id.btn_camera);
		// The listener receives the camera Button as its view argument.
		camera.setOnClickListener(listener);
		
		
		
		
	}
	public void dismiss(){
		mDialog.dismiss();
	}
	public void show() {
		mDialog.show();
	}
	

}
