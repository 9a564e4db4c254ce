/*
 * Shows one redeemable item from the intent extras: id, name, score, endTime, description, records
 * and imageUrl. The exchange button first checks the saved profile fields and the user's score. It
 * then runs exchangeScore on a new thread, which calls the web service up to three times. The
 * reply is stored in the result field and read by exchangeHandler once the worker sends it an
 * empty message. On success the reply is parsed as the user's new score and saved with
 * UserUtils.setUserScore.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ScoreExchangeInfoActivity extends Activity {

    TextView exchangeName;                                                  //兑换名称
    TextView exchangeScore;                                                 //兑换所需该积分
    TextView exchangeEndTime;                                               //兑换结束时间
    TextView exchangeDes;                                                   //兑换商品描述
    TextView exchangeRecord;                                                //兑换人数记录

    /**
     * Taken from the "id" extra and inserted into the request JSON.
     */
    String exchangeId = "";

    ImageView image;                                                        //商品图片

    /**
     * Written by the worker thread and read by exchangeHandler. An empty string means no reply has
     * arrived. After a failure it stays "" or "error", so a later tap retries all three calls.
     */
    String result = "";                                                  //返回结果
    ProgressDialog progressDialog;                                          //进度条
    /**
     * Created during construction on the main thread, so messages are handled on the UI thread.
     * handleMessage ignores the message contents and reads only result.
     */
    Handler exchangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An empty or "error" reply after all retries counts as a network failure.
            if("error".equals(result) || "".equals(result)){
                hideDilogAndShowError("兑换失败，请检查网络或重试！");
                return;
            }
            // "auth_fail" is passed through by the retry loop unchanged, since it is neither ""
            // nor "error".
            if("auth_fail".equals(result)){
                hideDilogAndShowError("用户授权失败，请到个人中心注销重新登录后重试！");
                return;
            }

            hideDilogAndShowError("兑换成功！我们会在2-3个工作内将活动商品给您寄出！");
            // Any other reply is taken as the new score total; for example, a reply of "120"
            // stores a score of 120.
            UserUtils.setUserScore(ScoreExchangeInfoActivity.this, Integer.parseInt(result));
            finish();

        }
    };

    Bundle bundle;

    /**********************************
     * android系统回调
     **********************************/

    /**
     * 首次创建Activity的回调
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exchange_score_info);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");
        // All values below come from these extras; the score extra is later parsed as an integer
        // by exchange.
        bundle =getIntent().getExtras();
        exchangeId = bundle.getString("id");
        exchangeName = (TextView)findViewById(R.id.exchangeName);
        exchangeName.setText(bundle.getString("name"));
        exchangeScore = (TextView) findViewById(R.id.tv_exchange_score);
        // Shows the raw score string with a points suffix; for example, "500" is shown as "500积分".
        exchangeScore.setText(bundle.getString("score") + "积分");
        exchangeEndTime = (TextView) findViewById(R.id.tv_endTime);
        // Removes a leading end-time label from the extra, leaving just the time text.
        exchangeEndTime.setText(bundle.getString("endTime").replace("结束时间：",""));
        exchangeDes = (TextView) findViewById(R.id.tv_exchange_des);
        exchangeDes.setText(bundle.getString("description"));
        exchangeRecord = (TextView) findViewById(R.id.exchangeRecord);
        exchangeRecord.setText(bundle.getString("records"));

        image = (ImageView)findViewById(R.id.image);
        // ImageLoader fetches the image asynchronously and fills the view when it arrives.
        ImageLoader.getInstance().displayImage(bundle.getString("imageUrl"), image);

    }

    /**********************************
     * ui触发回调
     **********************************/

    /**
     * 返回事件
     * @param v
     */
    public void goBack(View v){
        finish();
    }

    /**
     * 兑换事件
     * @param v
     */
    public void exchange(View v){
        // A blank profile field stops the exchange and opens the profile editor instead.
        if("".equals(UserUtils.getAddress(this)) || "".equals(UserUtils.getName(this)) || "".equals(UserUtils.getAddress(this))){
            hideDilogAndShowError("请先到个人中心完善收货地址");
            startActivity(new Intent(this, EditUserInfoActivity.class));
            return;
        }
        // Compares the item's required score with the stored user score; for example, 500 required
        // against 300 held shows the message and returns. No dialog is open yet.
        if(Integer.parseInt(bundle.getString("score")) > UserUtils.getUserScore(this)){
            hideDilogAndShowError("你的积分不够，赶快努力赚取积分吧^_^");
            return;
        }
        // Shown here and dismissed by exchangeHandler through hideDilogAndShowError on every
        // outcome.
        progressDialog.show();
        // The network call runs off the UI thread, and the reply comes back through
        // exchangeHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                exchangeScore();
            }
        }).start();
    }

    /**
     * 调用webservice兑换积分，最多尝试3次
     */
    private void exchangeScore() {
        // The request carries the item id together with the stored user name, user type and token.
        String exchangeJson = "{\"action\":\"exchange\",\"exchangeId\":\""+exchangeId+"\"," +
                "\"userName\":\""+UserUtils.getUserName(this)+"\",\"userType\":\""+UserUtils.getUserType(this)+"\",\"token\":\""+UserUtils.getToken(this)+"\"}";
        // At most 3 calls. The loop stops at the first reply that is
        // neither empty nor "error".
        for(int i = 3; i > 0;i--){
            // For example, replies "error", "error", "5" use all three calls and leave result as
            // "5". A first reply of "5" ends the loop on the next pass.
            if("".equals(result) || "error".equals(result)){
                result = Webservice.getRemoteInfo(Constant.COMMON_METHOD, exchangeJson);
            }else{
                break;
            }
        }
        // Sent exactly once after the loop, whatever the final result.
        exchangeHandler.sendEmptyMessage(0);
    }

    /**********************************
     * 工具方法
     **********************************/

    /**
     * 错误提示信息
     * @param msg
     */
    void hideDilogAndShowError(String msg){
        // Also reached from exchange before the dialog is shown, when dismissing has nothing to
        // close.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        Toast.makeText(this, msg,
                Toast.LENGTH_LONG).show();
    }

    /**
     * 重写onActivityResult方法关闭显示等待对话框的Dialog
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when EditUserInfoActivity or any other started activity returns a result, closing a
        // dialog that is still showing.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
