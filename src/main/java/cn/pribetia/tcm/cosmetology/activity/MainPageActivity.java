package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.LabelListFragment;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.MainPageFragment;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.MemberCenterFragment;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * The launcher: holds the page in id_content and the bottom bar that switches between the home
 * page, the 养生 and 美容 label lists and the member centre. Each page highlights its own icon.
 */
public class MainPageActivity extends Activity implements View.OnClickListener {
	private ImageView iv_jx, iv_zyys, iv_zymr, iv_grzx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);
		PushAgent.getInstance(this).onAppStart();
		iv_jx = (ImageView) findViewById(R.id.iv_jx);
		iv_zyys = (ImageView) findViewById(R.id.iv_zyys);
		iv_zymr = (ImageView) findViewById(R.id.iv_zymr);
		iv_grzx = (ImageView) findViewById(R.id.iv_grzx);
		iv_jx.setOnClickListener(this);
		iv_zyys.setOnClickListener(this);
		iv_zymr.setOnClickListener(this);
		iv_grzx.setOnClickListener(this);
		if (savedInstanceState == null) {
			show(new MainPageFragment());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_jx:
			// the home page's banner fragment goes only after its page has gone: keep a shown home page
			if (!(getFragmentManager().findFragmentById(R.id.id_content) instanceof MainPageFragment)) {
				show(new MainPageFragment());
			}
			break;
		case R.id.iv_zyys:
			show(new LabelListFragment(Constant.yangshengLabelId, "| 中药养生 |"));
			break;
		case R.id.iv_zymr:
			show(new LabelListFragment(Constant.meirongLabelId, "| 中药美容 |"));
			break;
		case R.id.iv_grzx:
			show(new MemberCenterFragment());
			break;
		}
	}

	private void show(Fragment fragment) {
		iv_jx.setImageResource(R.drawable.main_page_bottom_jx);
		iv_zyys.setImageResource(R.drawable.main_page_bottom_zyys);
		iv_zymr.setImageResource(R.drawable.main_page_bottom_zymr);
		iv_grzx.setImageResource(R.drawable.main_page_bottom_grzx);
		getFragmentManager().beginTransaction().replace(R.id.id_content, fragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
