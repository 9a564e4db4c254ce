/*
 * Shows a heart-rate value received as text in the "result" intent extra, with a description, and
 * lets the user claim points or share the result. Two paths award points of the same
 * AppScoreUtil.HEART_RATE_CHECK type: the getScore button and a completed share. Both check
 * scoreAddable first and then call UserUtils.addUserScore with a main-thread Handler, whose
 * what==0 reply carries the new total in obj. Every outcome is reported through
 * hideDilogAndShowError. Sharing first makes sure a logo JPEG exists on disk, then opens the
 * OnekeyShare UI.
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
import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 心率检测结果页面，可领取积分和分享结果
 */
public class HeartRateResultActivity extends Activity {
    TextView heartResult;
    TextView visionDes;
    TextView score;
    ProgressDialog progressDialog;
    /**
     * Heart rate as text from the "result" extra; it is both displayed and parsed with
     * Integer.parseInt for the description and the share text.
     */
    String result;
    Button btnGetScore;
    TextView lable1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_heart_rate_result);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");
        // The extra must hold a decimal integer, otherwise parseInt here and in share() throws.
        result = getIntent().getStringExtra("result");
        heartResult = (TextView) findViewById(R.id.heartResult);
        heartResult.setText(result);
        visionDes = (TextView) findViewById(R.id.visionDes);
        visionDes.setText(getDes(Integer.parseInt(result)));
        score = (TextView) findViewById(R.id.score);
        btnGetScore = (Button) findViewById(R.id.btnGetScore);
        lable1=(TextView)findViewById(R.id.lable1);

        // The button is hidden only for a logged-in user whose score can no longer be added; a
        // logged-out user still sees it and gets the login prompt from getScore.
        if(UserUtils.isLogin(this)&&!AppScoreUtil.scoreAddable(AppScoreUtil.HEART_RATE_CHECK, this)){
            btnGetScore.setVisibility(View.GONE);
            lable1.setText("任务已经完成，您今天已经领取了");
        }
        // Initialised during creation, ahead of any share() call that builds an OnekeyShare.
        ShareSDK.initSDK(this);
    }

    public void getScore(View v) {
        // When scoreAddable is false, the login prompt is shown and no request is made.
        if (AppScoreUtil.scoreAddable(AppScoreUtil.HEART_RATE_CHECK, this)) {
            // The Handler is created here on the main thread, so handleMessage runs on the UI
            // thread and may touch views.
            UserUtils.addUserScore(AppScoreUtil.HEART_RATE_CHECK, this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // If obj is not numeric the stored total is left unchanged, but the
                        // success toast and the local award still follow.
                        try {
                            UserUtils.setUserScore(HeartRateResultActivity.this, Integer.parseInt(msg.obj + ""));
                        } catch (Exception e) {
                        }

                        hideDilogAndShowError("完成心率检测，积分+" + AppScoreUtil.getScore(AppScoreUtil.HEART_RATE_CHECK));
                        AppScoreUtil.addScoreByType(AppScoreUtil.HEART_RATE_CHECK, HeartRateResultActivity.this);
                        btnGetScore.setVisibility(View.GONE);
                        lable1.setText("任务已经完成，您今天已经领取了");
                    } else {
                        // On failure obj is turned into a readable message by getErrorDes; the
                        // button stays visible so the user can try again.
                        hideDilogAndShowError(UserUtils.getErrorDes(msg.obj + ""));
                    }
                }
            });
        } else {
            hideDilogAndShowError("请先登录!");
        }
    }

    public void share(View v) {
        showShare("中药世界", "http://www.app-share.example/appInfoShow/358feaa0-0aa8-4279-bf99-6eb0fd66b7a8", getShareContent(Integer.parseInt(result)));

    }

    /**
     * Uses a fixed file name: on external storage when it is mounted, otherwise in the app's files
     * dir. The logo is decoded from R.drawable.share_logo and written as JPEG at quality 100 only
     * if the file is absent, so later shares reuse it.
     */
    private void showShare(String title, String link, String content) {
        final String FILE_NAME = "/share_pic30.jpg";
        String TEST_IMAGE = null;
        // 本地需要有一张图片，作为Logo
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
                TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_NAME;
            } else {
                TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath() + FILE_NAME;
            }
            File file = new File(TEST_IMAGE);
            if (!file.exists()) {
                    file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                } finally {
                    // Closed in finally so the stream is released even if compress throws; the
                    // outer catch then deletes the partial file.
                    fos.close();
                }
            }
        }catch (Throwable t) {
            t.printStackTrace();
            // On any failure a half-written file is removed, so the next share writes it again, and
            // the share still goes ahead, with a null image path.
            if (TEST_IMAGE != null) new File(TEST_IMAGE).delete();
            TEST_IMAGE = null;
        }
        System.out.println("Share::" + TEST_IMAGE);
        OnekeyShare oks = new OnekeyShare();
        // Only onComplete acts; errors and cancellations are ignored without a message.
        oks.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
            }

            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
            // Uses the same score type and check as getScore; when nothing can be added, a
            // completed share shows nothing at all.
            if (AppScoreUtil.scoreAddable(AppScoreUtil.HEART_RATE_CHECK, HeartRateResultActivity.this)) {
                UserUtils.addUserScore(AppScoreUtil.HEART_RATE_CHECK, HeartRateResultActivity.this, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            try {
                                UserUtils.setUserScore(HeartRateResultActivity.this, Integer.parseInt(msg.obj + ""));
                            } catch (Exception e) {
                            }
                            hideDilogAndShowError("分享心率检测结果，积分+" + AppScoreUtil.getScore(AppScoreUtil.HEART_RATE_CHECK));
                            AppScoreUtil.addScoreByType(AppScoreUtil.HEART_RATE_CHECK, HeartRateResultActivity.this);
                        } else {
                            hideDilogAndShowError(UserUtils.getErrorDes(msg.obj + ""));
                        }
                    }
                });
            }
            }

            @Override
            public void onCancel(Platform platform, int action) {
            }
        });
        // Both Weibo platforms are left out of the share list.
        oks.addHiddenPlatform(SinaWeibo.NAME);
        oks.addHiddenPlatform(TencentWeibo.NAME);
        oks.disableSSOWhenAuthorize();

        oks.setTitle("中药世界可以测心率了，小伙伴们快点击下载测测吧");
        oks.setTitleUrl(link);
        oks.setText(content);
        oks.setImagePath(TEST_IMAGE);
        oks.setUrl(link);
        oks.setComment(content);
        oks.setSite("中药世界");
        oks.setSiteUrl(link);
        oks.setSilent(true);
// 启动分享GUI
        oks.show(this);
    }

    /**
     * Always appends the 60~100 normal range, whatever the value; getShareContent below adds it
     * only inside that range.
     */
    private String getDes(int heartRate) {
         return  "我的心率是" + heartRate + "BMP，正常成年人的心率范围为60~100";
    }

    private String getShareContent(Integer heartRate) {
       // Bounds are inclusive: 60 and 100 get the range text, 59 or 110 get only the value.
       if(heartRate<=100&&heartRate>=60){
           return  "我的心率是" + heartRate + "BMP，正常成年人的心率范围为60~100";
       }else{
           return  "我的心率是" + heartRate + "BMP";
       }
    }
    public void goBack(View v) {
        finish();
    }

    /**
     * Used for success and error messages alike: it dismisses the dialog if one exists, then shows
     * msg as a long toast.
     */
    void hideDilogAndShowError(String msg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result coming back to this activity closes the progress dialog before the normal
        // handling.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
