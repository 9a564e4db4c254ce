package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;

public class SelectCityActivity extends Activity {
}
