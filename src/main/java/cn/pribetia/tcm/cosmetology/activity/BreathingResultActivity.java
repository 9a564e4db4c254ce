/*
 * Result screen for the breathing check, which shows the "score" extra as lung capacity in
 * millilitres next to fixed normal ranges. A logged-in user can claim the BREATHINDG_CHECK points
 * through getScore. A successful share through OnekeyShare also awards them if AppScoreUtil still
 * allows it. Both claim paths run UserUtils.addUserScore with a main-thread Handler, store the
 * returned total, record the award locally and report through a toast.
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
import android.os.Message;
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
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class BreathingResultActivity extends Activity {
    TextView heartResult;
    TextView visionDes;
    TextView score;
    String result;
    Button btnGetScore;
    TextView lable1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_breathing_result);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");

        // A missing extra gives 0, so result is "0". The score is kept as a string and parsed back
        // to int for the description and the share text.
        result = getIntent().getIntExtra("score", 0) + "";
        heartResult = (TextView) findViewById(R.id.heartResult);
        heartResult.setText(result);

        visionDes = (TextView) findViewById(R.id.visionDes);
        visionDes.setText(getDes(Integer.parseInt(result)));

        score = (TextView) findViewById(R.id.score);
        btnGetScore = (Button) findViewById(R.id.btnGetScore);
        lable1 = (TextView) findViewById(R.id.lable1);
        // The claim button is hidden only when the user is logged in and AppScoreUtil refuses more
        // points for this type. The label then says the task is done for today.
        if(UserUtils.isLogin(this) && !AppScoreUtil.scoreAddable(AppScoreUtil.BREATHINDG_CHECK, this)){
            //已经登陆
            btnGetScore.setVisibility(View.GONE);
            lable1.setText("任务已经完成，您今天已经领取了");
        }
        ShareSDK.initSDK(this);
    }

    public void getScore(View v){
        // When scoreAddable returns false, the toast always asks the user to log in, whatever the
        // cause.
        if(AppScoreUtil.scoreAddable(AppScoreUtil.BREATHINDG_CHECK, this)){
            //可以增加此类对应分数
            UserUtils.addUserScore(AppScoreUtil.BREATHINDG_CHECK, this, new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 0){
                        //成功
                        try{
                            // The object is turned into a string and parsed. If parsing fails, the
                            // exception is swallowed, the stored score is left as it was, and the
                            // success toast below still shows.
                            UserUtils.setUserScore(BreathingResultActivity.this, Integer.parseInt((msg.obj+"")));
                        }catch (Exception e){

                        }
                        hideDilogAndShowError("完成肺活量检测，积分+"+AppScoreUtil.getScore(AppScoreUtil.BREATHINDG_CHECK));
                        // The award is recorded locally only after the server reports success, and
                        // then the button is hidden so it cannot be pressed twice.
                        AppScoreUtil.addScoreByType(AppScoreUtil.BREATHINDG_CHECK,BreathingResultActivity.this );
                        btnGetScore.setVisibility(View.GONE);
                        lable1.setText("任务已经完成，您今天已经领取了");
                    }else{
                        hideDilogAndShowError(UserUtils.getErrorDes((msg.obj+"")));
                    }
                }
            });
        }else{
            //不可以增加
            hideDilogAndShowError("请先登录!");
        }
    }

    public void share(View v) {
        // The share text is built from result parsed back to an int, and the same link serves as
        // title URL, URL and site URL.
        showShare("草本健康", "http://share.herbal-app.example/appInfoShow", getShareContent(Integer.parseInt(result)));
    }


    /**
     * 显示分享
     */
    private void showShare(String title, String link, String content) {
        // The file name is fixed, so the logo image is written once and every later share reuses
        // it.
        final String FILE_NAME = "/share_pic30.jpg";
        String TEST_IMAGE = null;
        try {
            // External storage is used only when it is mounted and its root exists. Otherwise the
            // image goes into the app's private files directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
                TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_NAME;

            } else {
                TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath() + FILE_NAME;
            }

            File file = new File(TEST_IMAGE);
            // The file is written only when missing, so a file left from an earlier share is used
            // as is.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // JPEG quality 100 keeps the logo at full quality. The finally block below
                    // closes the stream even if compress or flush throws.
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (Throwable t) {
            // On any failure a half-written file is removed, so the next share writes it again, the
            // image path becomes null, and the share still goes ahead without it.
            t.printStackTrace();
            if (TEST_IMAGE != null) new File(TEST_IMAGE).delete();
            TEST_IMAGE = null;
        }
        // The chosen image path, or null after a failure, is printed to standard output.
        System.out.println("Share::" + TEST_IMAGE);
        OnekeyShare oks = new OnekeyShare();

        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform,int action,
                                   HashMap<String, Object> data) {
                // Completing a share claims the same BREATHINDG_CHECK points as getScore, and only
                // if AppScoreUtil still allows them. onError and onCancel do nothing.
                if(AppScoreUtil.scoreAddable(AppScoreUtil.BREATHINDG_CHECK, BreathingResultActivity.this)){
                    //可以增加此类对应分数
                    UserUtils.addUserScore(AppScoreUtil.BREATHINDG_CHECK, BreathingResultActivity.this, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                //成功
                                try {
                                    UserUtils.setUserScore(BreathingResultActivity.this, Integer.parseInt((msg.obj + "")));
                                } catch (Exception e) {
                                }
                                hideDilogAndShowError("分享肺活量检测结果，积分+" + AppScoreUtil.getScore(AppScoreUtil.BREATHINDG_CHECK));
                                AppScoreUtil.addScoreByType(AppScoreUtil.BREATHINDG_CHECK, BreathingResultActivity.this);
                            } else {
                                hideDilogAndShowError(UserUtils.getErrorDes((msg.obj + "")));
                            }
                        }
                    });

                }
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {

            }

            @Override
            public void onCancel(Platform platform, int action) {

            }
        });
        // 关闭sso授权
        oks.addHiddenPlatform(SinaWeibo.NAME);
        // Sina Weibo and Tencent Weibo are hidden from the platform list.
        oks.addHiddenPlatform(TencentWeibo.NAME);
        // Authorization goes through the web page instead of the client apps' single sign-on.
        oks.disableSSOWhenAuthorize();

// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
        oks.setTitle("草本健康可以肺活量了，小伙伴们快点击下载测测吧");
// titleUrl是标题的网络链接，仅在人人网和QQ空间使用
        oks.setTitleUrl(link);
// text是分享文本，所有平台都需要这个字段
        oks.setText(content);

// imagePath是图片的本地路径，QQ空间使用
        oks.setImagePath(TEST_IMAGE);
// url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl(link);
// comment是我对这条分享的评论，仅在人人网和QQ空间使用
        oks.setComment(content);
// site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite("草本健康");
// siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl(link);
        oks.setSilent(true);

// 启动分享GUI
        oks.show(this);
    }

    /**
     * For example, a score of 3200 gives "您的肺活量是3200毫升…" followed by the male and female ranges
     * and a newline.
     */
    private String getDes(int score) {
        return "您的肺活量是" + score + "毫升，男性正常范围:3500-4000，女性正常范围:2500-3000\n";
    }

    /**
     * This is the same text as getDes except that it speaks in the first person, for posting as
     * the user's own share.
     */
    private String getShareContent(Integer score) {
        return "我的肺活量是" + score + "毫升，男性正常范围:3500-4000，女性正常范围:2500-3000\n";
    }

    /**
     * 点击返回按钮关闭窗口
     *
     * @param v
     */
    public void goBack(View v) {
        this.finish();
    }

    ProgressDialog progressDialog;

    /**
     * The progress dialog is dismissed only if it exists, then a long toast shows msg. Success
     * messages use this path too.
     */
    void hideDilogAndShowError(String msg){
        if (progressDialog != null)
            progressDialog.dismiss();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from any activity started for a result closes the progress dialog before the
        // result is handled.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onActivityResult(requestCode, resultCode, data);
    }
}
