/*
 * Edits the logged-in user's profile. onCreate fills the fields from the UserUtils preferences and
 * loads the icon through iconHandler. Each edit (the profile fields, phone, address or camera
 * icon) shows progressDialog and then calls a UserUtils request. The request gets a handler made
 * by saveHandler, whose onSaved callback copies the accepted values back into the preferences. So
 * the stored profile changes only after the server has confirmed.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.EditorAddressTip;
import cn.pribetia.tcm.cosmetology.view.EditorNickNameTip;
import cn.pribetia.tcm.cosmetology.view.EditorPhoneTip;
import cn.pribetia.tcm.cosmetology.view.UploadIconDialogTip;

import java.io.ByteArrayOutputStream;

/**
 * The logged-in user's profile: nickname, gender, age, height and weight (saved together), the
 * bound phone with a new password, the delivery address and an icon from the camera (uploaded as
 * base64). Each change is saved on the server first and then in the preferences.
 */
public class EditUserInfoActivity extends Activity {
	/**
	 * Request code for the camera intent; onActivityResult ignores results that carry any other
	 * code.
	 */
	static final int TAKE_PHOTO = 1;

	ImageView userIcon;
	TextView nickName, phone, address;
	RadioButton rbMan, rbWoman;
	EditText age, height, weight;
	ProgressDialog progressDialog;
	EditorNickNameTip nickNameTip;
	EditorPhoneTip phoneTip;
	EditorAddressTip addressTip;
	UploadIconDialogTip iconTip;

	/**
	 * Receives the decoded icon from UserUtils.setHttpBitmap or setBase64Bitmap. The icon is set
	 * only when what is 0 and a bitmap is attached, so a failed load leaves the layout's default
	 * image.
	 */
	Handler iconHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				userIcon.setImageBitmap((Bitmap) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_user_info);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在保存，请稍后...");
		userIcon = (ImageView) findViewById(R.id.userIcon);
		nickName = (TextView) findViewById(R.id.nickName);
		phone = (TextView) findViewById(R.id.phone);
		address = (TextView) findViewById(R.id.address);
		rbMan = (RadioButton) findViewById(R.id.rbMan);
		rbWoman = (RadioButton) findViewById(R.id.rbWoman);
		age = (EditText) findViewById(R.id.age);
		height = (EditText) findViewById(R.id.height);
		weight = (EditText) findViewById(R.id.weight);

		nickName.setText(UserUtils.getUserNickName(this));
		("0".equals(UserUtils.getUserGender(this)) ? rbWoman : rbMan).setChecked(true);
		age.setText(UserUtils.getUserAge(this));
		height.setText(UserUtils.getUserHeight(this));
		weight.setText(UserUtils.getUserWeight(this));
		phone.setText(UserUtils.getUserPhone(this));
		address.setText(UserUtils.getAllAddress(this));
		String icon = UserUtils.getUserIcon(this).trim();
		if (icon.startsWith("http://")) {
			UserUtils.setHttpBitmap(icon, iconHandler);
		} else if (!"".equals(icon)) {
			UserUtils.setBase64Bitmap(icon, iconHandler);
		}
	}

	/** A handler for one save: on success it runs onSaved (on the UI thread) and says so. */
	Handler saveHandler(final Runnable onSaved) {
		// The dialog is dismissed on both outcomes, so every caller must show progressDialog
		// before starting its request. On failure the server's error code is turned into text by
		// UserUtils.getErrorDes; a null obj becomes the string "null" first.
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				if (msg.what == 0) {
					onSaved.run();
					Toast.makeText(EditUserInfoActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EditUserInfoActivity.this, "保存失败！" + UserUtils.getErrorDes(msg.obj + ""),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	/**
	 * Non-numeric input becomes 0: "" gives 0, "17a" gives 0, " 42 " gives 42 after trimming, and
	 * a value too large for an int, such as "99999999999", also gives 0.
	 */
	static int number(EditText e) {
		try {
			return Integer.parseInt(e.getText().toString().trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Sends all five profile values together; the nickname comes from the TextView, which
	 * editNickName updates before calling this method.
	 */
	public void saveUserInfo(View v) {
		final String nick = nickName.getText().toString();
		final boolean isMan = rbMan.isChecked();
		final int ageValue = number(age), heightValue = number(height), weightValue = number(weight);
		progressDialog.show();
		// The values captured above are the ones stored, so later edits to the boxes during the
		// request do not reach the preferences.
		UserUtils.editUserInfo(this, nick, isMan, ageValue, heightValue, weightValue, saveHandler(() -> {
			UserUtils.setUserNickName(this, nick);
			UserUtils.setUserGender(this, isMan ? "1" : "0");
			UserUtils.setUserAge(this, ageValue + "");
			UserUtils.setUserHeight(this, heightValue + "");
			UserUtils.setUserWeight(this, weightValue + "");
		}));
	}

	public void editNickName(View v) {
		// A new dialog is made on each tap. Its OK button shows the new name and then calls
		// saveUserInfo, so the current age, height, weight and gender boxes are saved along with
		// the name.
		nickNameTip = new EditorNickNameTip(this, nickName.getText().toString(), true);
		nickNameTip.setOkClickListener(b -> {
			nickName.setText(nickNameTip.getNickName());
			nickNameTip.dismiss();
			saveUserInfo(b);
		});
		nickNameTip.show();
	}

	public void editPhone(View v) {
		phoneTip = new EditorPhoneTip(this, phone.getText().toString(), true);
		phoneTip.setOkClickListener(b -> {
			// The phone number is read before the dialog is dismissed; the success callback uses
			// this same value both for the preference and for the label.
			final String phoneStr = phoneTip.getPhone();
			phoneTip.dismiss();
			progressDialog.show();
			UserUtils.editUserPhone(this, phoneStr, phoneTip.getPassword(), saveHandler(() -> {
				UserUtils.setUserPhone(this, phoneStr);
				phone.setText(phoneStr);
			}));
		});
		phoneTip.show();
	}

	public void editAddress(View v) {
		addressTip = new EditorAddressTip(this, UserUtils.getName(this), UserUtils.getContactPhone(this),
				UserUtils.getCode(this), UserUtils.getAddress(this), true);
		addressTip.setOkClickListener(b -> {
			addressTip.dismiss();
			progressDialog.show();
			// On success the label is refilled from UserUtils.getAllAddress rather than from the
			// dialog's fields.
			UserUtils.editUserAddress(this, addressTip.getName(), addressTip.getPhone(), addressTip.getCode(),
					addressTip.getAddress(), saveHandler(() -> address.setText(UserUtils.getAllAddress(this))));
		});
		addressTip.show();
	}

	public void uploadIcon(View v) {
		iconTip = new UploadIconDialogTip(this, b -> {
			iconTip.dismiss();
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
		});
		iconTip.show();
	}

	/** The camera hands back its photo as the "data" Bitmap; it is shown and uploaded as base64. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returns early when the photo was cancelled, belongs to another request, or came back
		// without extras.
		if (requestCode != TAKE_PHOTO || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		Bitmap photo = (Bitmap) data.getExtras().get("data");
		if (photo == null) {
			return;
		}
		userIcon.setImageBitmap(photo);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Compresses at JPEG quality 90. Base64.DEFAULT wraps its output into lines; the resulting
		// string is what setBase64Bitmap later decodes in onCreate.
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final String icon = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
		progressDialog.show();
		// The base64 text is stored as the icon only after the upload succeeds; the ImageView
		// already shows the photo either way.
		UserUtils.uploadUserIcon(this, icon, saveHandler(() -> UserUtils.setUserIcon(this, icon)));
	}

	public void goBack(View v) {
		finish();
	}
}
