/*
 * Shows the registration agreement, a bundled HTML asset, in a full-screen WebView with no title
 * bar. onCreate inflates the layout and then calls loadFlash, which finds the WebView, configures
 * it and loads the page. loadFlash must therefore run after setContentView. goBack simply closes
 * the screen.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.pribetia.tcm.cosmetology.R;

public class RegisterAgreementActivity extends Activity {

    WebView mWebFlash;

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
        setContentView(R.layout.activity_register_agreement);
        // Must follow setContentView, since loadFlash looks up the WebView by id.
        loadFlash();
    }

    /**
     * webview加载注册协议页面
     */
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    public void loadFlash() {
        // Stored in a field, but only loadFlash uses it.
        mWebFlash = (WebView) findViewById(R.id.agreement);
        // 取消长按复制
        mWebFlash.setOnLongClickListener(new View.OnLongClickListener() {
            // Installed before the page loads, so long presses are intercepted from the start.
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so the WebView's default text-selection
                // and copy behaviour never starts.
                return true;
            }
        });
        //初始化
        WebSettings settings = mWebFlash.getSettings();
        //开启Flash功能
        settings.setPluginState(WebSettings.PluginState.ON);
        //设置可以执行JS
        settings.setJavaScriptEnabled(true);
        //设置可以访问文件
        settings.setAllowFileAccess(true);
        // Applies only to content that declares no charset of its own.
        settings.setDefaultTextEncodingName("UTF-8");
        //获取焦点
        mWebFlash.requestFocus();
        mWebFlash
                .setBackgroundColor(55);// 设置背景颜色 透明
        // Overlay scrollbars take no layout width, so the page keeps its full width.
        mWebFlash.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);// 滚动条风格，滚动条不占用空间，覆盖在内容区域外侧
        //加载页面
        mWebFlash.loadUrl("file:///android_asset/html/register/agreement.html");
    }

    /**********************************
     * ui触发回调
     **********************************/

    /**
     * 返回事件处理
     * @param v
     */
    public void goBack(View v){
        // No result is set, so the caller sees this as a plain return.
        finish();
    }

}
