package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;

public class SearchPageActivity extends Activity {
}
