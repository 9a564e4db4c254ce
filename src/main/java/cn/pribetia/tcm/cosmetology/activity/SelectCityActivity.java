/*
 * Lets the user pick a city by tapping the list or typing a name. Either way, select returns it as
 * the "cityName" extra with RESULT_OK and closes the screen. The title reads for weather when the
 * isTqyb extra is true, and for air quality otherwise, including when the extra is missing.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;

/**
 * City picker of the weather (extra isTqyb true) and PM2.5 screens: a city from the list or a typed
 * name goes back as cityName with RESULT_OK.
 */
public class SelectCityActivity extends Activity {
	private EditText cityInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_city);
		((TextView) findViewById(R.id.selectCityTitle)).setText(
				getIntent().getBooleanExtra("isTqyb", false) ? "选择天气预报城市" : "选择空气质量城市");
		cityInput = (EditText) findViewById(R.id.cityInput);
		((ListView) findViewById(R.id.cityList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped item is turned into text with String.valueOf, so list entries are
				// returned as their string form.
				select(String.valueOf(parent.getItemAtPosition(position)));
			}
		});
	}

	public void confirm(View v) {
		// A typed name is trimmed, so " 北京 " is returned as "北京", and a blank entry is refused.
		String name = cityInput.getText().toString().trim();
		if ("".equals(name)) {
			Toast.makeText(this, "请输入城市名称", Toast.LENGTH_SHORT).show();
			return;
		}
		select(name);
	}

	public void goBack(View v) {
		// Finishes without setResult, so the caller receives RESULT_CANCELED and no cityName.
		finish();
	}

	private void select(String cityName) {
		// The result must be set before finish so that it reaches the caller's onActivityResult.
		setResult(RESULT_OK, new Intent().putExtra("cityName", cityName));
		finish();
	}
}
