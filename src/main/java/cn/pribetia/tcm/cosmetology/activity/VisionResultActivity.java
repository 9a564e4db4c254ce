/*
 * Shows the result of a vision test passed in as a decimal string, and lets the user claim daily
 * points or share the result. onCreate reads the value, classifies it with isJinshi and builds the
 * description from getFirst and getStrByScore, which use the same getGlassesDegree table as
 * getShareContent. getScore and the share-complete callback each ask AppScoreUtil whether a task's
 * points are still addable, then call UserUtils.addUserScore; its Handler stores the returned
 * total and records the award through AppScoreUtil. showShare caches a logo JPEG on storage and
 * passes it, with text, to a one-key share dialog.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 显示视力的活动
 */
public class VisionResultActivity extends Activity {
	ProgressDialog progressDialog;
	// 视力的值
	String visionValue;
	// 显示视力的值
	TextView visionResult;
	// 表示视力属于近视还是正常
	TextView isJinshi;
	/**
	 * Holds two lines: the value and glasses-degree sentence from getFirst, then the advice from
	 * getStrByScore.
	 */
	TextView visionDes;
	// 显示积分
	TextView score;
	// 获取积分
	Button btnGetScore;
	// 显示说明积分的标签
	TextView lable1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏TITLE
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_vision_result);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		// 获取传入的视力值
		visionValue = this.getIntent().getStringExtra("visionResult");
		visionResult = (TextView) this.findViewById(R.id.visionResult);
		visionResult.setText(visionValue);
		isJinshi = (TextView) this.findViewById(R.id.isJinshi);
		// The extra must parse as a float; it is parsed here, again for the description and again
		// in share, so a missing or non-numeric value throws.
		isJinshi.setText(this.isJinshi(Float.parseFloat(visionValue)));
		visionDes = (TextView) this.findViewById(R.id.visionDes);
		visionDes.setText(this.getDes(Float.parseFloat(visionValue)));
		score = (TextView) this.findViewById(R.id.score);
		btnGetScore = (Button) this.findViewById(R.id.btnGetScore);
		lable1 = (TextView) this.findViewById(R.id.lable1);

		// The button is hidden only for a logged-in user whose daily vision-check award is already
		// used; otherwise it stays and getScore decides on tap.
		if (UserUtils.isLogin(this)) {
			if (!AppScoreUtil.scoreAddable(AppScoreUtil.VISION_CHECK,
					this)) {
				btnGetScore.setVisibility(View.GONE);
				lable1.setText("任务已经完成，您今天已经领取了");
			}
		}
		// 初始化ShareSDK
		ShareSDK.initSDK(this);
	}

	/**
	 * Click handler for the points button. The Handler is created on the main thread and runs
	 * there when addUserScore reports back: what 0 means success with the new total in obj, while
	 * any other code has obj turned into a message by getErrorDes.
	 */
	public void getScore(View v) {
		// 可以获取分值
		if (AppScoreUtil.scoreAddable(AppScoreUtil.VISION_CHECK, this)) {
			UserUtils.addUserScore(AppScoreUtil.VISION_CHECK, this,
					new Handler() {
						public void handleMessage(android.os.Message msg) {
							if (msg.what == 0) {
								// A total that does not parse as an int is ignored, so the toast,
								// the local record and the hidden button still follow.
								try {
									UserUtils.setUserScore(
											VisionResultActivity.this,
											Integer.parseInt(msg.obj + ""));
								} catch (Exception e) {
								}
								VisionResultActivity.this
										.hideDilogAndShowError("完成今日视力检测，积分+"
												+ AppScoreUtil
														.getScore(AppScoreUtil.VISION_CHECK));
								// Records the award through AppScoreUtil, the same helper whose
								// scoreAddable check hides the button in onCreate.
								AppScoreUtil
										.addScoreByType(
												AppScoreUtil.VISION_CHECK,
												VisionResultActivity.this);
								// 领取积分的按钮隐藏
								btnGetScore.setVisibility(View.GONE);
								lable1.setText("任务已经完成，您今天已经领取了");
							} else {
								VisionResultActivity.this
										.hideDilogAndShowError(UserUtils
												.getErrorDes(msg.obj + ""));
							}
						}
					});
		} else {
			// Reached whenever scoreAddable is false; the toast asks the user to log in.
			this.hideDilogAndShowError("请先登录!");
		}

	}

	/**
	 * 根据视力值的大小，判断是否是近视
	 */
	private String isJinshi(float value) {
		// Thresholds are checked top down: 1.0 and above is 健康, 0.6 up to 1.0 is 正常, below 0.6 is
		// 近视; for example 0.7 gives 正常 and 0.5 gives 近视.
		return value >= 1.0f ? "健康" : ((value >= 0.6f) ? "正常" : "近视");
	}

	/**
	 * 分享数据
	 */
	public void share(View v) {
		// Share text comes from getShareContent, using the same value that is shown on screen.
		this.showShare("百草园",
				"http://www.share-site.example/web/10446/appInfoShow/-/appInfoShow/358feaa0-0aa8-4279-bf99-6eb0fd66b7a8",
				this.getShareContent(Float.parseFloat(visionValue)));
	}

	/**
	 * 分享数据
	 * 
	 * @param title
	 * @param link
	 * @param content
	 */
	private void showShare(String title, final String link, String content) {
		// The astigmatism result screen uses the same file name, so both screens reuse one cached
		// image on the chosen storage.
		final String FILE_NAME = "/share_pic30.jpg";
		String TEST_IMAGE = null;
		try {
			// 先检测存储中是否存在分享图片，不存在则用资源中的图片生成并保存下来

			// 优先保存到SD卡中
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {
				TEST_IMAGE = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + FILE_NAME;
			} else {// 如果SD卡不存在或无法使用，则保存到应用内部目录
				TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath()
						+ FILE_NAME;
			}

			// An existing file is reused as is; the logo is decoded and written as a quality-100
			// JPEG only when the file is absent.
			File file = new File(TEST_IMAGE);
			// 不存在名为FILE_NAME的文件才创建
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = BitmapFactory.decodeResource(getResources(),
						R.drawable.share_logo);

				FileOutputStream fos = new FileOutputStream(file);
				try {
					pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// On any failure a half-written file is removed and the image path is cleared, and
			// sharing goes ahead without an image.
			if (TEST_IMAGE != null) new File(TEST_IMAGE).delete();
			TEST_IMAGE = null;
		}
		System.out.println("Share::" + TEST_IMAGE);
		OnekeyShare oks = new OnekeyShare();
		// Only completion acts: it awards share points through the same addable check and Handler
		// flow as getScore, but hides no button. Error and cancel do nothing.
		oks.setCallback(new PlatformActionListener() {
			// 分享失败的回调
			public void onError(Platform platform, int action, Throwable t) {

			}

			// 分享成功的回调
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> data) {
				System.out.println("分享成功=============");
				// 如果可以获取积分。则获取积分
				if (AppScoreUtil.scoreAddable(
						AppScoreUtil.SHARE_CHECK_RESULT, VisionResultActivity.this)) {
					UserUtils.addUserScore(
							AppScoreUtil.SHARE_CHECK_RESULT,
							VisionResultActivity.this, new Handler() {
								public void handleMessage(android.os.Message msg) {
									if (msg.what == 0) {
										try {
											UserUtils
													.setUserScore(
															VisionResultActivity.this,
															Integer.parseInt(msg.obj
																	+ ""));
										} catch (Exception e) {
										}
										VisionResultActivity.this
												.hideDilogAndShowError("分享视力检测结果，积分+"
														+ AppScoreUtil
																.getScore(AppScoreUtil.SHARE_CHECK_RESULT));
										// 积分+
										AppScoreUtil
												.addScoreByType(
														AppScoreUtil.SHARE_CHECK_RESULT,
														VisionResultActivity.this);
									} else {
										VisionResultActivity.this
												.hideDilogAndShowError(UserUtils
														.getErrorDes(msg.obj
																+ ""));
									}
								}
							});
				}
			}

			// 分享取消的回调
			public void onCancel(Platform platform, int action) {

			}
		});

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle("百草园可以测量视力了，小伙伴们快点击下载测测吧");
		oks.setTitleUrl(link);
		// 分享文本
		oks.setText(content);
		// 图片的本地路径
		oks.setImagePath(TEST_IMAGE);
		oks.setUrl(link);
		oks.setComment(content);
		// 分享此内容的网站名称
		oks.setSite("百草园");
		// 分享此内容的网站地址
		oks.setSiteUrl(link);
		oks.setSilent(true);
		// 隐藏腾讯微博和新浪微博
		oks.addHiddenPlatform(TencentWeibo.NAME);
		oks.addHiddenPlatform(SinaWeibo.NAME);
		// 启动分享GUI
		oks.show(VisionResultActivity.this);
	}

	/**
	 * 根据视力值生成视力描述
	 */
	private String getDes(float value) {
		// Joins getFirst and getStrByScore with a newline; for example 0.5 gives the 200-degree
		// sentence followed by the severe-myopia advice.
		StringBuffer sb = new StringBuffer();
		sb.append(this.getFirst(value) + "\n");
		sb.append(this.getStrByScore(value));
		return sb.toString();
	}

	/**
	 * 根据视力值的大小，给出用眼建议
	 */
	private String getStrByScore(float value) {
		// Four bands: 1 and up, 0.6 up to 1, 0.2 up to 0.6, and below 0.2, where the user is asked
		// to retest with glasses on.
		return value >= 1 ? "您的视力很不错，请继续保持良好的用眼习惯"
				: (value >= 0.6f ? "您的用眼习惯有点问题，请改进您的用眼习惯"
						: (value >= 0.2f ? "您的视力已经严重近视"
								: "您的视力惨不忍睹，请戴上眼镜测试下校正后的视力"));
	}

	private String getShareContent(float value) {
		// Values of 1 or more state only the value. Lower ones add the degree, and the -1 sentinel
		// becomes the 650-plus text, so 0.05 reads 650度以上.
		return value >= 1 ? ("我的视力是" + value) : ("我的视力是" + value
				+ "，近视度数为" + (this.getGlassesDegree(value) == -1 ? "650度以上"
				: this.getGlassesDegree(value) + "度"));
	}

	/**
	 * 根据视力值的大小，给出视力及近视度数的说明
	 */
	private String getFirst(float value) {
		// Same branching as getShareContent, but worded for the user and noting that no glasses
		// are needed at 1 or above.
		return value >= 1 ? ("您的视力是" + value + "，无需佩戴眼镜") : ("您的视力是" + value
				+ "，近视度数为" + (this.getGlassesDegree(value) == -1 ? "650度以上"
				: this.getGlassesDegree(value) + "度"));
	}

	/**
	 * 根据视力值，计算不同近视眼镜的度数，低于0.1时返回-1
	 */
	private int getGlassesDegree(float value) {
		// Bands are tested from the top, so each value lands in the first threshold it reaches:
		// 0.45 is below 0.5 but at least 0.4, giving 250. 0.1 gives 650, and anything under 0.1
		// gives -1.
		return value >= 1 ? 0 : (value >= 0.8f ? 100 : (value >= 0.6f ? 150
				: (value >= 0.5f ? 200 : (value >= 0.4f ? 250
						: (value >= 0.3f ? 350 : (value >= 0.25f ? 400
								: (value >= 0.2f ? 450 : (value >= 0.15f ? 500
										: (value >= 0.12f ? 600
												: (value >= 0.1f ? 650 : -1))))))))));

	}

	/**
	 * 返回事件
	 */
	public void goBack(View v) {
		this.finish();
	}

	/**
	 * 隐藏对话框并显示异常消息
	 */
	void hideDilogAndShowError(String msg) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning activity result dismisses the dialog before the default handling.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
