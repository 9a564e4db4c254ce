package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;

public class SettingActivity extends Activity {
}
