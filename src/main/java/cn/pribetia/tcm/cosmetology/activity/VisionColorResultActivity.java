/*
 * Shows a colour check result passed in by intent: the score, a normal or suspected label, a
 * verdict text and five per-step right or wrong icons. It also lets the user claim daily points
 * for the check and share the result, and a completed share tries a second award. Both awards go
 * through UserUtils.addUserScore with a Handler, where a what of 0 means success. On success the
 * returned score is stored locally and AppScoreUtil records that award type, which is the same
 * type scoreAddable is asked about before each award.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@SuppressLint("NewApi")
public class VisionColorResultActivity extends Activity {
	TextView visionResult;
	TextView isJinshi;
	TextView visionDes;
	TextView score;
	Button btnGetScore;
	ProgressDialog progressDialog;
	
	String visionColorResult;
	
	/**
	 * Defaults to 100 when the intent has no visionValue extra, so a missing value reads as a
	 * normal result.
	 */
	int visionValue;
	
	TextView lable1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_vision_color_result);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		
		visionValue = getIntent().getIntExtra("visionValue", 100);
		visionColorResult = getIntent().getStringExtra("visionColorResult");
		visionResult =(TextView) findViewById(R.id.visionResult);
		visionResult.setText(visionValue+"");

		isJinshi =(TextView) findViewById(R.id.isJinshi);
		// Only exactly 100 counts as normal; any other value, such as 80, is labelled suspected.
		isJinshi.setText(visionValue == 100 ? "正常": "疑似");
		
		visionDes = (TextView) findViewById(R.id.visionDes);
		visionDes.setText(getStrByScore(visionValue));
		
		score = (TextView) findViewById(R.id.score);
		
		btnGetScore = (Button) findViewById(R.id.btnGetScore);
		
		lable1 = (TextView) findViewById(R.id.lable1);
		
		// The button is hidden only when the user is logged in and today's award for this check
		// can no longer be added; otherwise it stays visible.
		if(UserUtils.isLogin(this) && !AppScoreUtil.scoreAddable(AppScoreUtil.VISION_COLOR_CHECK, this)){
			//如果已经登录并且已经领取则隐藏
			btnGetScore.setVisibility(View.GONE);
			lable1.setText("任务已经完成，您今天已经领取了");
		}
		setImage();
		
		// Initialised here so the SDK is ready before share builds its menu.
		ShareSDK.initSDK(this);
		}
	
	/**
	 * Attempts the award only when scoreAddable allows it for this check, and otherwise shows a
	 * login prompt instead. In the handler, msg.obj is parsed as the new score; a parse failure is
	 * swallowed, so the toast, the AppScoreUtil record and the button hiding still run. Any what
	 * other than 0 is turned into a message by UserUtils.getErrorDes.
	 */
	public void getScore(View v){
		if(AppScoreUtil.scoreAddable(AppScoreUtil.VISION_COLOR_CHECK, this)){
			UserUtils.addUserScore(AppScoreUtil.VISION_COLOR_CHECK, this, new Handler(){
		    	public void handleMessage(Message msg){
		    		if(msg.what == 0){
		    			try{
		    				UserUtils.setUserScore(VisionColorResultActivity.this, Integer.parseInt(msg.obj+""));
		    			}catch(Exception e){}
		    			hideDilogAndShowError("完成今日色盲检测，积分+"+AppScoreUtil.getScore(AppScoreUtil.VISION_COLOR_CHECK));
		    			AppScoreUtil.addScoreByType(AppScoreUtil.VISION_COLOR_CHECK, VisionColorResultActivity.this);
		    			btnGetScore.setVisibility(View.GONE);
		    			lable1.setText("任务已经完成，您今天已经领取了");
		    		}else{
		    			hideDilogAndShowError(UserUtils.getErrorDes(msg.obj+""));
		    		}
		    	}
		    });
		}else{
			hideDilogAndShowError("请先登录!");
		}
	}
	
	/**
	 * Icon ids for the five steps; index i pairs with part i of the result string.
	 */
	private static final int[] mStepTopIds = new int[] { R.id.semang_step_1_dot,
		R.id.semang_step_2_dot, R.id.semang_step_3_dot,
		R.id.semang_step_4_dot, R.id.semang_step_5_dot };
	/**
	 * Splits visionColorResult on "##" and reads exactly the first five parts, so it needs at
	 * least five. A part equal to "0" gets the wrong icon and any other value the right one; for
	 * example, "1##0##1##1##1" marks only step two wrong.
	 */
	public void setImage() {
		String[] resultArr = visionColorResult.split("##");
		for(int i =0; i<5; i++){
			if("0".equals(resultArr[i])){
				((ImageView) findViewById(mStepTopIds[i]))
				.setImageResource(R.drawable.img_wrong);
			}else{
				((ImageView) findViewById(mStepTopIds[i]))
				.setImageResource(R.drawable.img_right);
			}
		}
	}
	
	/**
	 * Exactly 100, 80 and 60 each get their own text, and anything at or below 40 gets the
	 * strongest warning. Values in between, such as 70 or 90, give an empty string.
	 */
	private String getStrByScore(int score){
		return score == 100 ? "恭喜您，您没有色盲的症状" : 
			(score == 80 ? "你刚才的状态有点不好，再测量一次吧" : 
				(score == 60 ? "您有患色盲的可能，多测量几次吧" : 
					(score <= 40 ? "您有很大几率是色盲患者" : "" )));
	}
	
	public void share(View v){
		// Passes a fixed title and link, plus share text built from visionValue.
		showShare("中药世界","http://www.herbshare.example/web/10446/appInfoShow/-/appInfoShow/358feaa0-0aa8-4279-bf99-6eb0fd66b7a8", getShareContent(visionValue));
	}
	
	/**
	 * Uses external storage for the logo file when it is mounted and its root exists, and
	 * otherwise the app's files directory. It then configures OnekeyShare with the link and
	 * content and shows it in silent mode.
	 */
	private   void showShare(String title, String link, String content) {
		String FILE_NAME = "/share_pic30.jpg";
		String TEST_IMAGE = null;
		try{
			Bitmap pic = null;
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())&&Environment
					.getExternalStorageDirectory().exists()){
				TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath()+FILE_NAME;
			}else{
				TEST_IMAGE =getApplication().getFilesDir().getAbsolutePath()+FILE_NAME;
			}
			
			// The image is written only when the file is missing, and an existing file is reused
			// as it is. Any failure removes a half-written file and sets TEST_IMAGE to null, so the
			// share goes ahead without an image path.
			File imageFile = new File(TEST_IMAGE);
			if(!imageFile.exists()){
				imageFile.createNewFile();
				pic = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
				
				FileOutputStream fos = new FileOutputStream(imageFile);
				try {
					pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
		}catch(Throwable t){
			t.printStackTrace();
			if (TEST_IMAGE != null) new File(TEST_IMAGE).delete();
			TEST_IMAGE = null;
		}
		System.out.println("Share::"+TEST_IMAGE);
		OnekeyShare oks = new OnekeyShare();
		// Errors and cancels do nothing. Only a completed share tries the share award, and only
		// when scoreAddable allows SHARE_CHECK_RESULT; the handler treats the result the same way
		// as getScore.
		oks.setCallback(new PlatformActionListener(){
			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				System.out.println("分享成功=============");
				if(AppScoreUtil.scoreAddable(AppScoreUtil.SHARE_CHECK_RESULT, VisionColorResultActivity.this)){
			    			UserUtils.addUserScore(AppScoreUtil.SHARE_CHECK_RESULT, VisionColorResultActivity.this, new Handler(){
			    		    	public void handleMessage(Message msg){
			    		    		if(msg.what == 0){
			    		    			try{
			    		    				UserUtils.setUserScore(VisionColorResultActivity.this, Integer.parseInt(msg.obj+""));
			    		    			}catch(Exception e){}
			    		    			hideDilogAndShowError("分享色盲检测结果，积分+"+AppScoreUtil.getScore(AppScoreUtil.SHARE_CHECK_RESULT));
			    		    			AppScoreUtil.addScoreByType(AppScoreUtil.SHARE_CHECK_RESULT, VisionColorResultActivity.this);
			    		    		}else{
			    		    			hideDilogAndShowError(UserUtils.getErrorDes(msg.obj+""));
			    		    		}
			    		    	}
			    		    });
			    		}
			}

			@Override
			public void onCancel(Platform platform, int action) {		
			}
			});
		// These two platforms are removed from the share menu.
		oks.addHiddenPlatform(SinaWeibo.NAME);
		oks.addHiddenPlatform(TencentWeibo.NAME);
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle("中药世界可以测量色盲了，小伙伴们快点击下载测测吧");
		// titleUrl是标题的网络链接
		oks.setTitleUrl(link);
		// text是分享文本
		oks.setText(content);
		// imagePath是图片的本地路径
		oks.setImagePath(TEST_IMAGE);
		// url是分享链接
		oks.setUrl(link);
		// comment是我对这条分享的评论
		oks.setComment(content);
		// site是分享此内容的网站名称
		oks.setSite("中药世界");
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(link);

		// 启动分享GUI
		oks.setSilent(true);
		oks.show(this);
	}
	
	/**
	 * Uses the same thresholds as getStrByScore, but every text starts with the score; an
	 * unmatched value such as 70 gives only that opening sentence.
	 */
	private String getShareContent(int score){
		return score == 100 ? ("我的色盲测试得分为："+score+"我没有色盲的症状") : 
			(score == 80 ? ("我的色盲测试得分为："+score+"我打算再测量一次") : 
				(score == 60 ? ("我的色盲测试得分为："+score+"我有患色盲的可能") : 
					(score <= 40 ? ("我的色盲测试得分为："+score+"我有很大几率是色盲患者") : ("我的色盲测试得分为："+score) )));
	}
	
	public void goBack(View v){
		finish();
	}

	/**
	 * Also used for the success toasts in both award handlers, not only for errors.
	 */
	void hideDilogAndShowError(String err){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		Toast.makeText(this, err, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
