/*
 * Heart-rate check screen that swaps fragments in the R.id.id_content container through the
 * platform FragmentManager. It starts with HeartRateStartFragment, and startCheck replaces that
 * with a new HeartRateCheckFragment. principle opens HeartRatePrincipleActivity. Any activity
 * result puts the start fragment back. Back closes the activity only while the start fragment is
 * showing.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.fragment.HeartRateCheckFragment;
import cn.pribetia.tcm.cosmetology.fragment.HeartRateStartFragment;

public class HeartRateCheckActivity extends FragmentActivity implements
        View.OnClickListener {

    HeartRateStartFragment heartRateStartFragment;

    /**
     * Not calling super means no view or fragment state is saved into the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Removing the support library's fragment-state key keeps FragmentActivity from recreating
        // support fragments from a restored bundle.
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_heart_rate_main);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在操作，请稍后...");
        setDefaultFragment();
    }

    private void setDefaultFragment() {

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        heartRateStartFragment = new HeartRateStartFragment();

        // Replace removes whatever fragment the container holds, so only one fragment is ever
        // shown there.
        transaction.replace(R.id.id_content, heartRateStartFragment);
        transaction.commit();

    }

    /**
     * 点击返回按钮关闭窗口
     *
     * @param v
     */
    public void goBack(View v) {
        this.finish();
    }
    
    /*
     * @Description: 测量点击事件
     * @param v
     */
    public void startCheck(View v) {

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        HeartRateCheckFragment heartRateCheckFragment = new HeartRateCheckFragment();

        // No back-stack entry is added, so the back key cannot step back to the start fragment.
        // onBackPressed handles that case instead.
        transaction.replace(R.id.id_content, heartRateCheckFragment);
        transaction.commit();
    }
    
    /*
     * @Description:测量原理点击事件
     * @param v
     */
    public void principle(View v) {
        Intent intent = new Intent();
        intent.setClass(this, HeartRatePrincipleActivity.class);
        startActivity(intent);
    }
    
	@Override
	public void onClick(View v) {
	}

    ProgressDialog progressDialog;

    void hideDilogAndShowError(String msg) {
        if (progressDialog != null)
            progressDialog.dismiss();
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onActivityResult(requestCode, resultCode, data);
        // After any result, the container is reset to a fresh start fragment, so a finished check
        // returns to the start page.
        setDefaultFragment();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.id_content);
        // 仅在开始页面时响应返回键
        if (fragment.getClass().toString().indexOf("HeartRateStartFragment") >= 0) {
            super.onBackPressed();
        }
    }
}
