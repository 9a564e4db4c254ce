/*
 * Shows the outcome of an astigmatism test, passed in as an int extra, and lets the user claim
 * daily points or share it. onCreate maps the code to a label and a sentence. It hides the points
 * button when a logged-in user has no award left for the astigmatism task. getScore and the
 * share-complete callback both check AppScoreUtil and call UserUtils.addUserScore; its Handler
 * stores the returned total and records the award. showShare caches the logo JPEG on storage and
 * opens a one-key share dialog, and a successful share starts the share-points flow.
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
 * 显示散光检测结果的活动
 */
public class VisionSeruoResultActivity extends Activity {
	ProgressDialog progressDialog;
	// 散光的测试结果
	int visionSeruoResult;
	// 显示检测结果
	TextView visionResult;
	/**
	 * Sentence stating whether astigmatism symptoms were found.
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
		setContentView(R.layout.activity_vision_seruo_result);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		// 散光检测结果，2表示正常
		visionSeruoResult = this.getIntent().getIntExtra("visionSeruoResult",
				2);
		visionResult = (TextView) this.findViewById(R.id.visionResult);
		visionResult.setText(visionSeruoResult == 2 ? "正常" : "疑似");
		visionDes = (TextView) this.findViewById(R.id.visionDes);
		visionDes.setText(visionSeruoResult == 2 ? "您没有散光的症状" : "您有散光的症状");
		score = (TextView) this.findViewById(R.id.score);

		btnGetScore = (Button) this.findViewById(R.id.btnGetScore);
		lable1 = (TextView) this.findViewById(R.id.lable1);

		// The points button stays visible for logged-out users; getScore then rejects the tap.
		if (UserUtils.isLogin(this)) {
			if (!AppScoreUtil.scoreAddable(
					AppScoreUtil.VISION_SANGUANG_CHECK, this)) {
				btnGetScore.setVisibility(View.GONE);
				lable1.setText("任务已经完成，您今天已经领取了");
			}
		}
		// 初始化ShareSDK
		ShareSDK.initSDK(this);
	}

	/**
	 * 分享数据
	 */
	public void share(View v) {

		// Share text depends only on whether the code equals 2, the same rule as the on-screen
		// label.
		this.showShare("百草园",
				"http://www.share-site.example/web/10446/appInfoShow/-/appInfoShow/358feaa0-0aa8-4279-bf99-6eb0fd66b7a8",
				this.getShareContent(visionSeruoResult));
	}

	/**
	 * Same flow as the vision screen, but for the astigmatism task. The Handler treats what 0 as
	 * success with the new total in obj, and any other code as an error whose obj getErrorDes
	 * turns into text.
	 */
	public void getScore(View v) {
		// 可以获取积分
		if (AppScoreUtil.scoreAddable(AppScoreUtil.VISION_SANGUANG_CHECK,
				this)) {
			UserUtils.addUserScore(AppScoreUtil.VISION_SANGUANG_CHECK, this,
					new Handler() {
						public void handleMessage(android.os.Message msg) {
							if (msg.what == 0) {
								// An unparseable total is ignored, so the toast, the local record
								// and the hidden button still follow.
								try {
									UserUtils
											.setUserScore(
													VisionSeruoResultActivity.this,
													Integer.parseInt(msg.obj
															+ ""));
								} catch (Exception e) {
								}
								VisionSeruoResultActivity.this
										.hideDilogAndShowError("完成今日散光检测，积分+"
												+ AppScoreUtil
														.getScore(AppScoreUtil.VISION_SANGUANG_CHECK));
								// Records the award through AppScoreUtil, whose scoreAddable check
								// drives the button on the next onCreate.
								AppScoreUtil
										.addScoreByType(
												AppScoreUtil.VISION_SANGUANG_CHECK,
												VisionSeruoResultActivity.this);
								// 领取积分的按钮隐藏
								btnGetScore.setVisibility(View.GONE);
								lable1.setText("任务已经完成，您今天已经领取了");
							} else {
								VisionSeruoResultActivity.this
										.hideDilogAndShowError(UserUtils
												.getErrorDes(msg.obj + ""));
							}
						}
					});
		} else {
			// Any false scoreAddable lands here and shows the log-in prompt.
			this.hideDilogAndShowError("请先登录!");
		}

	}

	/**
	 * 分享数据
	 * 
	 * @param title
	 * @param link
	 * @param content
	 */
	private void showShare(String title, final String link, String content) {
		// The vision result screen uses the same file name, so whichever screen shares first
		// writes the image that both then reuse.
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

			// An existing file is reused unchanged; otherwise the logo resource is written as a
			// quality-100 JPEG.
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
			// Any storage or encoding failure removes a half-written file and clears the path, and
			// the share is sent without an image.
			if (TEST_IMAGE != null) new File(TEST_IMAGE).delete();
			TEST_IMAGE = null;
		}
		System.out.println("Share::" + TEST_IMAGE);
		OnekeyShare oks = new OnekeyShare();
		// Only onComplete acts, awarding share points with the astigmatism-share toast; the points
		// button is left as it is.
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
						AppScoreUtil.SHARE_CHECK_RESULT,
						VisionSeruoResultActivity.this)) {
					UserUtils.addUserScore(
							AppScoreUtil.SHARE_CHECK_RESULT,
							VisionSeruoResultActivity.this, new Handler() {
								public void handleMessage(android.os.Message msg) {
									if (msg.what == 0) {
										try {
											UserUtils
													.setUserScore(
															VisionSeruoResultActivity.this,
															Integer.parseInt(msg.obj
																	+ ""));
										} catch (Exception e) {
										}
										VisionSeruoResultActivity.this
												.hideDilogAndShowError("分享散光检测结果，积分+"
														+ AppScoreUtil
																.getScore(AppScoreUtil.SHARE_CHECK_RESULT));
										// 积分+
										AppScoreUtil
												.addScoreByType(
														AppScoreUtil.SHARE_CHECK_RESULT,
														VisionSeruoResultActivity.this);
									} else {
										VisionSeruoResultActivity.this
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
		// Removes the two weibo platforms from the share dialog's list.
		oks.addHiddenPlatform(SinaWeibo.NAME);
		oks.addHiddenPlatform(TencentWeibo.NAME);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle("百草园可以测量散光了，小伙伴们快点击下载测测吧");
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
		// 启动分享GUI
		oks.show(VisionSeruoResultActivity.this);
	}

	private String getShareContent(int result) {
		// Exactly 2 means no symptoms; every other code, including negatives, reports symptoms.
		return result == 2 ? "我没有散光的症状" : "我有散光的症状";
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
		// Dismisses the dialog on any returning result before the default handling.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
