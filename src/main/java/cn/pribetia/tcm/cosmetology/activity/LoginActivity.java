/*
 * Signs a user in, either with a phone number and password or through the QQ, Sina Weibo or WeChat
 * platforms of ShareSDK, and finishes the screen once a login succeeds. Each path first shows the
 * shared progress dialog, then hands the work to UserUtils together with loginHandler. On success,
 * a social path registers the platform user id, name and icon under a provider tag. loginHandler
 * turns message 0 into finishing the activity and message 1 into hiding the dialog and showing the
 * failure toast.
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
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.util.HashMap;

public class LoginActivity extends Activity {

    EditText phone;

    EditText password;

    ProgressDialog progressDialog;

    /**
     * Built while the activity is constructed, so it is bound to the main looper. Its handling,
     * which touches the dialog and a toast, runs on the UI thread whatever thread sends the
     * message. Values of what other than 0 and 1 are ignored and leave the dialog showing.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                finish();
            } else if (msg.what == 1) {
                // msg.obj becomes text by string concatenation, so a null obj arrives as "null".
                // The toast shows the fixed prefix plus what UserUtils.getErrorDes returns for
                // that text.
                hideDilogAndShowError("登录失败！" + UserUtils.getErrorDes(msg.obj + ""));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // The dialog is built once here and reused by every login path; each button handler calls
        // show on it without a null check.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");
        phone = (EditText) findViewById(R.id.phone);
        password = (EditText) findViewById(R.id.password);
    }

    public void qqLogin(View v) {
        progressDialog.show();
        final Platform platform = ShareSDK.getPlatform(QQ.NAME);
        // Every callback removes the platform account while it is still valid, so the next tap
        // goes through authorization again instead of reusing a stored login.
        platform.setPlatformActionListener(new PlatformActionListener() {
            public void onError(Platform p, int action, Throwable error) {
                if (p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }

            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                // The user id, name and icon are read from the platform's stored data before
                // removeAccount runs below. The password argument is empty and "qq" names the
                // provider. On completion nothing here messages loginHandler; the handler is only
                // passed to UserUtils.register.
                PlatformDb platDB = p.getDb();
                UserUtils.register(LoginActivity.this, platDB.getUserId(), "",
                        "qq", platDB.getUserName(),
                        platDB.getUserIcon(), loginHandler);
                if (p.isValid()) {
                    p.removeAccount();
                }
            }

            public void onCancel(Platform p, int action) {
                if (p.isValid()) {
                    p.removeAccount();
                }
                // A cancel is reported like an error. sendEmptyMessage leaves obj null, so the
                // toast describes the text "null".
                loginHandler.sendEmptyMessage(1);
            }
        });
        // Starts the lookup of the current platform user; the result arrives in exactly one of the
        // three callbacks above.
        platform.showUser(null);
    }

    public void sinaLogin(View v) {
        progressDialog.show();
        final Platform platform = ShareSDK.getPlatform(SinaWeibo.NAME);
        // Same flow as qqLogin, with the "sina" provider tag.
        platform.setPlatformActionListener(new PlatformActionListener() {
            public void onError(Platform p, int action, Throwable error) {
                if (p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }

            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                PlatformDb platDB = p.getDb();
                UserUtils.register(LoginActivity.this, platDB.getUserId(), "",
                        "sina", platDB.getUserName(),
                        platDB.getUserIcon(), loginHandler);
                if (p.isValid()) {
                    p.removeAccount();
                }
            }

            public void onCancel(Platform p, int action) {
                if (p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);

            }
        });
        platform.showUser(null);
    }

    public void wechatLogin(View v) {
        progressDialog.show();
        Platform platform = ShareSDK.getPlatform(Wechat.NAME);
        // Same flow as qqLogin, with the "wechat" provider tag; this one also prints the error.
        platform.setPlatformActionListener(new PlatformActionListener() {
            public void onError(Platform p, int action, Throwable error) {
                error.printStackTrace();
                if (p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }

            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                PlatformDb platDB = p.getDb();
                UserUtils.register(LoginActivity.this, platDB.getUserId(), "",
                        "wechat", platDB.getUserName(),
                        platDB.getUserIcon(), loginHandler);
                if (p.isValid()) {
                    p.removeAccount();
                }
            }

            public void onCancel(Platform p, int action) {
                if (p.isValid()) {
                    p.removeAccount();
                }
                loginHandler.sendEmptyMessage(1);
            }
        });
        platform.showUser(null);
    }

    public void defaultLogin(View v) {
        String phoneStr = phone.getText().toString();
        String passwordStr = password.getText().toString();
        // Both fields must hold something besides whitespace, but the untrimmed text is sent. So "
        // a b " passes and goes out with its spaces, while "   " is rejected. The dialog is shown
        // only on the accepted path.
        if (!"".equals(phoneStr.trim()) && !"".equals(passwordStr.trim())) {
            progressDialog.show();
            UserUtils.login(LoginActivity.this, phoneStr, passwordStr,
                    "default", loginHandler);
        } else {
            hideDilogAndShowError("用户名密码不能为空！");
        }
    }

    public void goBack(View v) {
        this.finish();
    }

    public void register(View v) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, RegisterActivity.class);
        this.startActivity(intent);
        // Unlike resetPassword, this finishes the login screen, so backing out of registration
        // does not return here.
        finish();
    }

    public void resetPassword(View v) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, ResetPasswordActivity.class);
        this.startActivity(intent);
    }

    /**
     * Dismisses the dialog whether or not it is showing, then shows msg as a long toast.
     */
    void hideDilogAndShowError(String msg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
