/*
 * Registers a user either through a QQ, Sina Weibo or WeChat account via ShareSDK, or with a phone
 * number and password, and reports every outcome through one Handler. Each path shows the shared
 * progress dialog and then calls UserUtils.register with loginHandler. The third-party paths first
 * let the SDK authorize and fetch the user's id, name and icon. loginHandler treats message 0 as
 * success, which closes the screen, and message 1 as failure. Both outcomes go through
 * hideDilogAndShowError, which dismisses the dialog and shows a long toast.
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
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.util.HashMap;

public class RegisterActivity extends Activity {

    /**
     * Read only by defaultLogin, which sends the text as entered after checking that neither field
     * is blank once trimmed.
     */
    EditText phone;                                                         //手机号
    EditText password;                                                      //密码

    ProgressDialog progressDialog;                                          //进度条

    /**
     * Passed to UserUtils.register as the result target, and also sent message 1 directly by the
     * SDK listeners on error or cancel.
     */
    Handler loginHandler;                                                   //授权回调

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
        setContentView(R.layout.activity_register);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");
        phone = (EditText)findViewById(R.id.phone);
        password = (EditText)findViewById(R.id.password);

        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message, including SDK callback threads.
        loginHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any what value other than 0 or 1 falls through both checks, leaving the progress
                // dialog showing.
                if(msg.what == 0){
                    hideDilogAndShowError("登录成功！");
                    finish();
                    return;
                }
                if(msg.what == 1){
                    // Concatenating with "" turns a null obj into the string "null" before it
                    // reaches getErrorDes; the SDK error and cancel paths use sendEmptyMessage, so
                    // obj is null there.
                    hideDilogAndShowError("登录失败！" + UserUtils.getErrorDes(msg.obj + ""));
                    return;
                }
            }
        };

    }

    /**********************************
     * ui触发回调
     **********************************/
    /**
     * 调用shareSDK进行qq登录
     * @param v
     */
    public void qqLogin(View v){

        progressDialog.show();
        // The listener set below replaces any earlier one on this platform object, so only the
        // latest attempt's callbacks fire.
        Platform platform = ShareSDK.getPlatform (QQ.NAME);
        platform.setPlatformActionListener (new PlatformActionListener (){
            @Override
            public void onError(Platform p, int action, Throwable error) {
                // Clears the platform's stored authorization whenever one exists, so each attempt
                // starts a fresh authorization.
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
            @Override
            public void onComplete(Platform p, int action,
                                   HashMap<String, Object> res) {
                System.out.println(p.getName());
                PlatformDb platDB = p.getDb();
                // The platform user id serves as the account name, with an empty password and type
                // "qq". No message is sent here; the dialog stays up until register reports back
                // through loginHandler.
                UserUtils.register(RegisterActivity.this, platDB.getUserId(), "", "qq", platDB.getUserName(), platDB.getUserIcon(), loginHandler);
                // The id, name and icon have already been read from PlatformDb above, before the
                // account is removed.
                if(p.isValid()) {
                    p.removeAccount();
                }
            }
            @Override
            public void onCancel(Platform p, int action) {
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
        });
        // Passing null asks for the authorized user's own profile, which starts authorization
        // first and ends in one of the three listener callbacks.
        platform.showUser (null);
    }
    /**
     * 调用shareSDK进行新浪微博登录
     * @param v
     */
    public void sinaLogin(View v){

        progressDialog.show();
        // Same flow as qqLogin, but against the Sina Weibo platform.
        Platform platform = ShareSDK.getPlatform (SinaWeibo.NAME);
        platform.setPlatformActionListener (new PlatformActionListener (){
            @Override
            public void onError(Platform p, int action, Throwable error) {
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
            @Override
            public void onComplete(Platform p, int action,
                                   HashMap<String, Object> res) {
                System.out.println(p.getName());
                PlatformDb platDB = p.getDb();
                // Registers with type "sina"; the rest matches the QQ path.
                UserUtils.register(RegisterActivity.this, platDB.getUserId(), "", "sina", platDB.getUserName(), platDB.getUserIcon(), loginHandler);
                if(p.isValid()) {
                    p.removeAccount();
                }
            }
            @Override
            public void onCancel(Platform p, int action) {
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
        });
        platform.showUser (null);
    }
    /**
     * 调用shareSDK进行微信登录
     * @param v
     */
    public void wechatLogin(View v){

        progressDialog.show();
        // Same flow as qqLogin, but against the WeChat platform.
        Platform platform = ShareSDK.getPlatform (Wechat.NAME);
        platform.setPlatformActionListener (new PlatformActionListener (){
            @Override
            public void onError(Platform p, int action, Throwable error) {
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
            @Override
            public void onComplete(Platform p, int action,
                                   HashMap<String, Object> res) {
                System.out.println(p.getName());
                PlatformDb platDB = p.getDb();
                // Registers with type "wechat"; the rest matches the QQ path.
                UserUtils.register(RegisterActivity.this, platDB.getUserId(), "", "wechat", platDB.getUserName(), platDB.getUserIcon(), loginHandler);
                if(p.isValid()) {
                    p.removeAccount();
                }
            }
            @Override
            public void onCancel(Platform p, int action) {
                if(p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
        });
        platform.showUser (null);
    }

    /**
     * 默认方式（手机号和密码）注册
     * @param v
     */
    public void defaultLogin(View v){
        String phoneStr = phone.getText().toString();
        String passwordStr = password.getText().toString();
        // Whitespace-only input such as "  " is rejected here. The dialog has not been shown yet,
        // so the dismiss inside hideDilogAndShowError has nothing to close.
        if("".equals(phoneStr.trim()) || "".equals(passwordStr.trim())){
            hideDilogAndShowError("用户名密码不能为空！");
            return;
        }
        progressDialog.show();
        // Type "default" with an empty nickname and icon; the phone number acts as the user name.
        UserUtils.register(RegisterActivity.this, phoneStr, passwordStr, "default", "", "", loginHandler);
    }

    /**
     * 返回事件处理
     * @param v
     */
    public void goBack(View v){
        finish();
    }
    /**
     * Opens the login screen and then finishes, so this screen leaves the back stack and Back from
     * login does not return here.
     */
    public void login(View v){
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this,LoginActivity.class);
        startActivityForResult(intent, 0);
        finish();
    }
    /**
     * Stays open underneath; when the agreement screen closes, onActivityResult runs and dismisses
     * any progress dialog.
     */
    public void showAgreement(View v){
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this,RegisterAgreementActivity.class);
        startActivityForResult(intent, 0);
    }

    /**********************************
     * 工具方法
     **********************************/

    /**
     * 错误提示信息
     * @param msg
     */
    void hideDilogAndShowError(String msg){
        // Guarded because the dialog is only created in onCreate.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        Toast.makeText(RegisterActivity.this, msg,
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
        // Runs when any activity started for a result returns, closing a dialog that may still be
        // showing.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
